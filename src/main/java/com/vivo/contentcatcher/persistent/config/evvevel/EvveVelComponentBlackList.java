/*
 * Plain data holder that a parser fills from the list's JSON: a version, a note and one entry per
 * package. Each package entry has optional widget entries naming an activity and the device types
 * it applies to. Subclasses reuse this shape and add only their own assets path and shared
 * instance. The note and package-name getters turn null into an empty string, and the package list
 * setter turns null into an empty list, so readers need not null-check those.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the component blacklist: packages, and optionally their pages (widgets) per device type.
 */
public class EvveVelComponentBlackList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelComponentBlackList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    /**
     * Shared mutable instance; a subclass declares its own instance field, which hides this one
     * rather than replacing it.
     */
    public static EvveVelComponentBlackList instance = new EvveVelComponentBlackList();

    private int version;
    private String note;
    /**
     * Copy-on-write, so readers can iterate while another thread changes it; setPackageConfig
     * stores the caller's list as is.
     */
    private CopyOnWriteArrayList<PackageConfigBean> packageConfig = new CopyOnWriteArrayList<>();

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

    public CopyOnWriteArrayList<PackageConfigBean> getPackageConfig() {
        return packageConfig;
    }

    public void setPackageConfig(CopyOnWriteArrayList<PackageConfigBean> packageConfig) {
        this.packageConfig = packageConfig == null ? new CopyOnWriteArrayList<PackageConfigBean>() : packageConfig;
    }

    public static class PackageConfigBean {
        private String packageName;
        private String label;
        /**
         * widget stays null when no widget array was parsed, and the game parser treats null and
         * empty alike, as covering every page of the package.
         */
        private List<WidgetBean> widget;

        public String getPackageName() {
            return packageName == null ? "" : packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public List<WidgetBean> getWidget() {
            return widget;
        }

        public void setWidget(List<WidgetBean> widget) {
            this.widget = widget;
        }

        public static class WidgetBean {
            private String activityName;
            private String note;
            /**
             * deviceType may be null; no getter here defaults it.
             */
            private List<String> deviceType;

            public String getActivityName() {
                return activityName;
            }

            public void setActivityName(String activityName) {
                this.activityName = activityName;
            }

            public String getNote() {
                return note;
            }

            public void setNote(String note) {
                this.note = note;
            }

            public List<String> getDeviceType() {
                return deviceType;
            }

            public void setDeviceType(List<String> deviceType) {
                this.deviceType = deviceType;
            }
        }
    }
}
