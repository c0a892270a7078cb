/*
 * Plain data holder for the delay time config: a version and a list of package entries, each with
 * a fallback total delay and a list of per-activity delays. getList and getConfig never return
 * null, but the other getters return stored values as is, including null.
 */
package com.vivo.contentcatcher.persistent.conifg.evvevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 对应VTouchDelayTimeWhiteList.json的配置内容
 * 本地配置中记录公共侧需要延迟识别的pkg以及activity配置
 */
public class EvveVelDelayTimeWhiteList {

    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelDelayTimeWhiteList.json";

    public static final String FILE_TYPE = "1";

    /**
     * Shared mutable singleton. The parser fills it, and getEvveVelDelayTime clears its list after
     * caching.
     */
    public static EvveVelDelayTimeWhiteList instance = new EvveVelDelayTimeWhiteList();

    /**
     * Null until setList is called; until then getList hands out a new empty list each time, so
     * anything added to that result is lost.
     */
    private CopyOnWriteArrayList<ListBean> list;
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public CopyOnWriteArrayList<ListBean> getList() {
        return list == null ? new CopyOnWriteArrayList<ListBean>() : list;
    }

    public void setList(CopyOnWriteArrayList<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {
        private String label;
        private String packageName;
        /**
         * Used by getEvveVelDelayTime only when config is empty.
         */
        private int totalDelayTime;
        /**
         * Starts as an empty list, so a new entry has a non-null config even without setConfig.
         */
        private List<ConfigBean> config = new ArrayList<>();

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
            // Returns null when never set, unlike the list getters.
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public int getTotalDelayTime() {
            return totalDelayTime;
        }

        public void setTotalDelayTime(int totalDelayTime) {
            this.totalDelayTime = totalDelayTime;
        }

        public List<ConfigBean> getConfig() {
            return config == null ? new ArrayList<ConfigBean>() : config;
        }

        public void setConfig(List<ConfigBean> config) {
            this.config = config;
        }

        public static class ConfigBean {
            private String activity;
            private int delayTime;

            public String getActivity() {
                // May be null when unset; the delay lookup skips entries with an empty activity
                // name.
                return activity;
            }

            public void setActivity(String activity) {
                this.activity = activity;
            }

            public int getDelayTime() {
                return delayTime;
            }

            public void setDelayTime(int delayTime) {
                this.delayTime = delayTime;
            }
        }
    }
}
