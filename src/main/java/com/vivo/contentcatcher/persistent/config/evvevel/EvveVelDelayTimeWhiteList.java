/*
 * Data holder for per-package delay settings: each ListBean names a package, a trigger time and a
 * total delay, and carries per-activity ConfigBean delays. One shared static instance holds the
 * parsed values, and the list getters return an empty list instead of null.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import java.util.ArrayList;
import java.util.List;

public class EvveVelDelayTimeWhiteList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelDelayTimeWhiteList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
    private String note;
    private List<ListBean> list;
    private int version;

    public static EvveVelDelayTimeWhiteList instance = new EvveVelDelayTimeWhiteList();

    public List<ListBean> getList() {
        // A null field gives a fresh empty list that is not stored, so adding to the result
        // changes the holder only after the list is passed to setList.
        return list==null?new ArrayList<EvveVelDelayTimeWhiteList.ListBean>():list;
    }

    public String getNote() {
        return note;
    }

    public int getVersion() {
        return version;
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
     * One package entry; the delay values are plain longs with no unit or range checks in this
     * class.
     */
    public static class ListBean {
        private List<ConfigBean> config;
        private long delayTriggerTime;
        private String label;
        private String packageName;
        private long totalDelayTime;

        public static class ConfigBean {
            private String activity;
            private long delayTime;

            public String getActivity() {
                return activity;
            }

            public long getDelayTime() {
                return delayTime;
            }

            public void setActivity(String activity) {
                this.activity = activity;
            }

            public void setDelayTime(long delayTime) {
                this.delayTime = delayTime;
            }
        }

        public List<ConfigBean> getConfig() {
            // config is null only after setConfig(null), because the constructor starts it as an
            // empty list; in that case a fresh list that is not stored is returned.
            return config==null?new ArrayList<EvveVelDelayTimeWhiteList.ListBean.ConfigBean>():config;
        }

        public long getDelayTriggerTime() {
            return delayTriggerTime;
        }

        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getTotalDelayTime() {
            return totalDelayTime;
        }

        public void setConfig(List<ConfigBean> config) {
            this.config = config;
        }

        public void setDelayTriggerTime(long delayTriggerTime) {
            this.delayTriggerTime = delayTriggerTime;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setTotalDelayTime(long totalDelayTime) {
            this.totalDelayTime = totalDelayTime;
        }

        /**
         * Starts config empty, so getConfig returns the stored, modifiable list unless setConfig
         * replaces it.
         */
        public ListBean() {
            this.config = new ArrayList<>();
        }
    }
}
