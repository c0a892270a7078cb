/*
 * Holds one parsed copy of the favorite activity blacklist in the shared static instance: a
 * version, a note, two delay times, and per-package entries whose optional config lists
 * activities. Getters turn a null note or package name into an empty string, and setList turns
 * null into an empty list, so readers can iterate and compare without null checks. config and the
 * ConfigBean strings are returned as stored and may be null.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the favorite activity blacklist and its two delay times.
 */
public class FavoriteActivityBlackList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "favorite/FavoriteActivityBlackList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static FavoriteActivityBlackList instance = new FavoriteActivityBlackList();

    private int version;
    private String note;
    private int ubFavoriteDoubleDelayTime;
    private int ubFavoriteSingleDelayTime;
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

    public void setUbFavoriteDoubleDelayTime(int time) {
        ubFavoriteDoubleDelayTime = time;
    }

    public void setUbFavoriteSingleDelayTime(int time) {
        ubFavoriteSingleDelayTime = time;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        // The given list is stored as is, and null is replaced with a new empty list, so getList
        // never returns null.
        this.list = list == null ? new ArrayList<ListBean>() : list;
    }

    public static class ListBean {
        private String label;
        private String packageName;
        /**
         * Unlike the outer list, this stays null until setConfig is called, so callers must check
         * it before iterating.
         */
        private List<ConfigBean> config;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
            // A null package name reads as "", so comparisons and hashCode calls on the result do
            // not throw.
            return packageName == null ? "" : packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public List<ConfigBean> getConfig() {
            return config;
        }

        public void setConfig(List<ConfigBean> config) {
            this.config = config;
        }

        public static class ConfigBean {
            private String activity;
            private String notes;

            public String getActivity() {
                return activity;
            }

            public void setActivity(String activity) {
                this.activity = activity;
            }

            /** The parser reads no notes key, so this stays null. */
            public String getNotes() {
                return notes;
            }
        }
    }
}
