/*
 * Plain data holder for the component whitelist JSON: a version, a note and a list of package
 * entries, each with the activity names it allows. It has the same constants and shared-instance
 * pattern as the blacklist but a different shape, using list and config where the blacklist uses
 * packageConfig and widget. The list setter and the note and package-name getters replace null
 * with empty values.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the component whitelist: packages and the pages allowed in them.
 */
public class EvveVelComponentWhiteList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelComponentWhiteList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static EvveVelComponentWhiteList instance = new EvveVelComponentWhiteList();

    private int version;
    private String note;
    /**
     * Starts as an empty ArrayList, so getList never returns null.
     */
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
        // A null list becomes a new empty list; any other list is kept as given, not copied.
        this.list = list == null ? new ArrayList<ListBean>() : list;
    }

    public static class ListBean {
        private String label;
        private String packageName;
        /**
         * config may be null when an entry lists no activities.
         */
        private List<ConfigBean> config;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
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
            private String activityName;
            /**
             * Named notes here, not note as in the blacklist's widget entries.
             */
            private String notes;

            public String getActivityName() {
                return activityName;
            }

            public void setActivityName(String activityName) {
                this.activityName = activityName;
            }

            public String getNotes() {
                return notes;
            }

            public void setNotes(String notes) {
                this.notes = notes;
            }
        }
    }
}
