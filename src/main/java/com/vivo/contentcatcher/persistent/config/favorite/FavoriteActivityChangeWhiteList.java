/*
 * Holds the parsed favorite activity-change whitelist: a version, note and label, plus application
 * entries that each have a child package name, a label and child activity names. One static,
 * mutable instance is shared, which the parser overwrites and the whitelist check reads.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivityChangeWhiteList {
    /**
     * Public constants with no use inside this class.
     */
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
    public static final String FILE_TYPE = "1";
    public static final String DEFAULT_CONFIG_ASSETS_PATH =
            "favorite/FavoriteActivityChangeWhiteList.json";
    public static FavoriteActivityChangeWhiteList instance = new FavoriteActivityChangeWhiteList();

    private int version;
    private String note;
    private String label;
    private List<applicationBean> applicationList;

    public FavoriteActivityChangeWhiteList() {
    }

    /**
     * When no list has been set, a fresh empty list is returned, so adding to or clearing it
     * leaves the stored state unchanged.
     */
    public List<applicationBean> getApplicationList() {
        if (applicationList == null) {
            return new ArrayList<>();
        }
        return applicationList;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public int getVersion() {
        return version;
    }

    public void setApplicationList(List<applicationBean> applicationList) {
        this.applicationList = applicationList;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * One whitelisted child package and the activities in it that count as whitelisted.
     */
    public static class applicationBean {

        private String childPackageName;
        private String label;
        private List<String> childActivityList;

        /**
         * Same rule as getApplicationList: null yields a new empty list that is not stored.
         */
        public List<String> getChildActivityList() {
            if (childActivityList == null) {
                return new ArrayList<>();
            }
            return childActivityList;
        }

        public String getChildPackageName() {
            return childPackageName;
        }

        public String getLabel() {
            return label;
        }

        public void setChildActivityList(List<String> childActivityList) {
            this.childActivityList = childActivityList;
        }

        public void setChildPackageName(String childPackageName) {
            this.childPackageName = childPackageName;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
