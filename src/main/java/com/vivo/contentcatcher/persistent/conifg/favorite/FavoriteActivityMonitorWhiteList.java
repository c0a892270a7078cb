/*
 * Holds a config as plain data: a version number and a list of app entries. Each entry names an
 * app by label and package and carries a list of setting groups with hint and toast texts, an
 * event type, an icon name, view text, content descriptions and activity names. One shared static
 * holder keeps the loaded copy. Every getter of a String or List field returns an empty value in
 * place of null, so callers can read an unset or half-filled config without null checks.
 */
package com.vivo.contentcatcher.persistent.conifg.favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivityMonitorWhiteList {

    //收藏监听ACTIVITY拦截检测
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "favorite/FavoriteActivityMonitorWhiteList.json";

    public static final String FILE_TYPE = "1";

    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    /**
     * Stays 0 until setVersion is called.
     */
    private int version;

    private List<ListBean> list;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * A null field yields a new empty ArrayList on each call, and items added to that returned
     * list are not kept. Store a list with setList first, then edit the list that was stored.
     */
    public List<ListBean> getList() {
        return list == null ? new ArrayList<>() : list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * Public, static and non-final: every reader reaches the one shared copy through this field,
     * and assigning a new object swaps it for all of them.
     */
    public static FavoriteActivityMonitorWhiteList instance = new FavoriteActivityMonitorWhiteList();

    /**
     * One app entry: the package name identifies the app, and the config list holds one ConfigBean
     * per setting group. The Javadoc below sketches the JSON shape of an entry.
     */
    public static class ListBean {
        /**
         * label : label
         * packageName : packageName
         * config :[{type: "",typeHint: "",toastConfirmText: "",toastCancelText: "",eventType: "",iconName: "",viewText: "",contentDescription: [],activityNameList: []}]
         */

        private String label;
        private String packageName;
        private List<ConfigBean> config;

        /**
         * Returns "" for null, so a missing label or package compares as empty rather than
         * throwing.
         */
        public String getLabel() {
            return label == null ? "" : label;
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

        /**
         * As with getList, a null config gives a fresh empty list that is not stored.
         */
        public List<ConfigBean> getConfig() {
            return config == null ? new ArrayList<>() : config;
        }

        public void setConfig(List<ConfigBean> config) {
            this.config = config;
        }

        /**
         * Every String getter here maps null to "", and both List getters map null to a new empty
         * list that is not stored.
         */
        public static class ConfigBean {
            /**
             * type : type
             * typeHint : typeHint
             * toastConfirmText : toastConfirmText
             * toastCancelText : toastCancelText
             * eventType : eventType
             * iconName : iconName
             * viewText : viewText
             * contentDescription : ["收藏","点赞"]
             * activityNameList : ["activityName","activityName"]
             */

            private String type;
            private String typeHint;
            private String toastConfirmText;
            private String toastCancelText;
            private String eventType;
            private String iconName;
            private String viewText;
            private List<String> contentDescription;
            private List<String> activityNameList;

            public String getType() {
                return type == null ? "" : type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getTypeHint() {
                return typeHint == null ? "" : typeHint;
            }

            public void setTypeHint(String typeHint) {
                this.typeHint = typeHint;
            }

            public String getToastConfirmText() {
                return toastConfirmText == null ? "" : toastConfirmText;
            }

            public void setToastConfirmText(String toastConfirmText) {
                this.toastConfirmText = toastConfirmText;
            }

            public String getToastCancelText() {
                return toastCancelText == null ? "" : toastCancelText;
            }

            public void setToastCancelText(String toastCancelText) {
                this.toastCancelText = toastCancelText;
            }

            public String getEventType() {
                return eventType == null ? "" : eventType;
            }

            public void setEventType(String eventType) {
                this.eventType = eventType;
            }

            public String getIconName() {
                return iconName == null ? "" : iconName;
            }

            public void setIconName(String iconName) {
                this.iconName = iconName;
            }

            public String getViewText() {
                return viewText == null ? "" : viewText;
            }

            public void setViewText(String viewText) {
                this.viewText = viewText;
            }

            /**
             * When the field is set, the stored list itself is returned, so changes made through
             * it alter the shared config.
             */
            public List<String> getContentDescription() {
                return contentDescription == null ? new ArrayList<>() : contentDescription;
            }

            public void setContentDescription(List<String> contentDescription) {
                this.contentDescription = contentDescription;
            }

            public List<String> getActivityNameList() {
                return activityNameList == null ? new ArrayList<>() : activityNameList;
            }

            public void setActivityNameList(List<String> activityNameList) {
                this.activityNameList = activityNameList;
            }
        }
    }

}
