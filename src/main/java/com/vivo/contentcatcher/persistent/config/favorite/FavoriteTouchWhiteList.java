/*
 * Holds one parsed copy of the favorite touch whitelist in the shared static instance: a version,
 * a note, and per-package entries that name the activities allowed for touch. A null note or
 * package name reads as an empty string, and the outer list is never null, so readers can iterate
 * and compare directly.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the favorite touch whitelist: packages and their activities.
 */
public class FavoriteTouchWhiteList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "favorite/FavoriteTouchWhiteList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static FavoriteTouchWhiteList instance = new FavoriteTouchWhiteList();

    private int version;
    private String note;
    private List<ListBean> list = new ArrayList<>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        // Null is replaced with a new empty list, so getList can be iterated without a check.
        this.list = list == null ? new ArrayList<ListBean>() : list;
    }

    public static class ListBean {
        private String label;
        private String packageName;
        /**
         * Starts as an empty list, but setActivityNameList stores whatever it is given, including
         * null.
         */
        private List<String> activityNameList = new ArrayList<>();

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
            // A null package name reads as "", so lookups and comparisons on it do not throw.
            return packageName == null ? "" : packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public List<String> getActivityNameList() {
            return activityNameList;
        }

        public void setActivityNameList(List<String> activityNameList) {
            this.activityNameList = activityNameList;
        }
    }
}
