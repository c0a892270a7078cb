/*
 * Holds the favorite activity whitelist as plain beans. A shared instance carries a version, a
 * note and a list of per-package entries. Each entry carries a label, a package name and a list of
 * config records. Each record lists activity class names plus the display and event strings
 * attached to them. The parser in this package fills the shared instance from JSON and reads it
 * back to build its lookup cache. Every getter except the note and version ones replaces a null
 * field with an empty list or empty string, so readers need no null check.
 */
package com.vivo.contentcatcher.persistent.config.favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivityMonitorWhiteList {
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "favorite/FavoriteActivityMonitorWhiteList.json";
    public static final String FILE_TYPE = "1";
    /**
     * Single shared copy that the parser's initConfigInstance writes into and its lookup reads
     * from; the field is not final.
     */
    public static FavoriteActivityMonitorWhiteList instance = new FavoriteActivityMonitorWhiteList();
    private List<ListBean> list;
    private String note;
    private int version;

    public List<ListBean> getList() {
        // Returns the stored list itself, so changes made by a caller reach the shared instance,
        // as the parser's clear after caching does. When the field is unset, a fresh empty list is
        // returned on each call and changes to it are lost.
        return this.list == null ? new ArrayList<>() : this.list;
    }

    public String getNote() {
        return this.note;
    }

    public int getVersion() {
        return this.version;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * One whitelist entry per package. The parser keys its cache by this package name, so an unset
     * name reads as an empty string rather than null.
     */
    public static class ListBean {
        private List<ConfigBean> config;
        private String label;
        private String packageName;

        public List<ConfigBean> getConfig() {
            return this.config == null ? new ArrayList<>() : this.config;
        }

        public String getLabel() {
            return this.label == null ? "" : this.label;
        }

        public String getPackageName() {
            return this.packageName == null ? "" : this.packageName;
        }

        public void setConfig(List<ConfigBean> config) {
            this.config = config;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * One rule for the package: the activity class names it applies to, matched by exact
         * List.contains, plus the strings copied into the lookup's result when one of them
         * matches.
         */
        public static class ConfigBean {
            private List<String> activityNameList;
            private List<String> contentDescription;
            private String eventType;
            private String iconName;
            private String toastCancelText;
            private String toastConfirmText;
            private String type;
            private String typeHint;
            private String viewText;

            /**
             * Same null handling as the outer getters: the stored list, or when unset a new empty
             * list that is not kept.
             */
            public List<String> getActivityNameList() {
                return this.activityNameList == null ? new ArrayList<>() : this.activityNameList;
            }

            public List<String> getContentDescription() {
                return this.contentDescription == null ? new ArrayList<>() : this.contentDescription;
            }

            public String getEventType() {
                return this.eventType == null ? "" : this.eventType;
            }

            public String getIconName() {
                return this.iconName == null ? "" : this.iconName;
            }

            public String getToastCancelText() {
                return this.toastCancelText == null ? "" : this.toastCancelText;
            }

            public String getToastConfirmText() {
                return this.toastConfirmText == null ? "" : this.toastConfirmText;
            }

            public String getType() {
                return this.type == null ? "" : this.type;
            }

            public String getTypeHint() {
                return this.typeHint == null ? "" : this.typeHint;
            }

            public String getViewText() {
                return this.viewText == null ? "" : this.viewText;
            }

            public void setActivityNameList(List<String> activityNameList) {
                this.activityNameList = activityNameList;
            }

            public void setContentDescription(List<String> contentDescription) {
                this.contentDescription = contentDescription;
            }

            public void setEventType(String eventType) {
                this.eventType = eventType;
            }

            public void setIconName(String iconName) {
                this.iconName = iconName;
            }

            public void setToastCancelText(String toastCancelText) {
                this.toastCancelText = toastCancelText;
            }

            public void setToastConfirmText(String toastConfirmText) {
                this.toastConfirmText = toastConfirmText;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setTypeHint(String typeHint) {
                this.typeHint = typeHint;
            }

            public void setViewText(String viewText) {
                this.viewText = viewText;
            }
        }
    }
}
