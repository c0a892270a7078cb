/*
 * Holds the clipboard whitelist config as parsed from JSON: a top-level action and version, plus a
 * list of ConfigBean entries. Each entry pairs a clipType with a regular expression and with the
 * WhiteListBean package/activity pairs allowed for it. The parser fills the shared instance
 * through the setters and reads it back through the getters, several of which turn null into an
 * empty value so callers need no null checks.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EvveVelClipBoardWhiteList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelClipBoardWhiteList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
    private String action;
    private List<ConfigBean> configs;
    private int version;

    /**
     * Single shared holder that EvveVelClipBoardWhiteListParser writes into and reads back from.
     */
    public static EvveVelClipBoardWhiteList instance = new EvveVelClipBoardWhiteList();

    public String getAction() {
        // Returns "" rather than null, so the parser's cached clipboard action is never null even
        // when the JSON had no action.
        return action==null?"":action;
    }

    public List<ConfigBean> getConfigs() {
        // A null field yields a new empty list that is not stored, so items added to it are lost
        // unless it is passed back through setConfigs; the parser does exactly that before
        // appending.
        return configs==null?new ArrayList<EvveVelClipBoardWhiteList.ConfigBean>():configs;
    }

    public int getVersion() {
        return version;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setConfigs(List<ConfigBean> configs) {
        this.configs = configs;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * One config entry: matchRegular is compiled as a regular expression and searched for (not
     * fully matched) in clipboard text for this clipType, and whiteLists names the pages where
     * that check applies.
     */
    public static class ConfigBean {
        private static final String TAG = "ConfigBean";
        private String clipType;
        private String matchRegular;
        private List<WhiteListBean> whiteLists;

        public ConfigBean(String clipType, String matchRegular, List<WhiteListBean> whiteLists) {
            this.clipType = clipType;
            this.matchRegular = matchRegular;
            this.whiteLists = whiteLists;
        }

        public String getClipType() {
            return clipType;
        }

        public String getMatchRegular() {
            return matchRegular;
        }

        public List<WhiteListBean> getWhiteLists() {
            return whiteLists;
        }

        public void setClipType(String clipType) {
            this.clipType = clipType;
        }

        public void setMatchRegular(String matchRegular) {
            this.matchRegular = matchRegular;
        }

        public void setWhiteLists(List<WhiteListBean> whiteLists) {
            this.whiteLists = whiteLists;
        }

        public static class WhiteListBean {
            private static final String TAG = "WhiteListBean";
            private String packageName;
            private List<String> activityList;

            public WhiteListBean(String packageName, List<String> activityList) {
                this.packageName = packageName;
                this.activityList = activityList;
            }

            /**
             * Equality looks at packageName alone, so two beans for the same package are equal
             * whatever their activity lists. A bean also equals a String holding its package name,
             * and TextUtils.equals counts two nulls as equal.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj instanceof WhiteListBean) {
                    return (TextUtils.equals(((WhiteListBean) obj).packageName, packageName));
                }

                if (obj instanceof String) {
                    return (TextUtils.equals((String) obj, packageName));
                }

                return false;
            }

            public List<String> getActivityList() {
                return activityList;
            }

            public String getPackageName() {
                // Turns null into "", so a bean with no package name matches a lookup for an empty
                // package name.
                return packageName==null?"":packageName;
            }

            public void setActivityList(List<String> activityList) {
                this.activityList = activityList;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            @Override
            public String toString() {
                return "WhiteListBean{" +
                        "packageName='" + packageName + "'" +
                        ", activityList='" + activityList + "'" +
                        "}";
            }
        }
    }
}
