/*
 * Holds one parsed app white list in memory: a version, a note and a list of package entries. Each
 * entry names a package with the activities to include and the activities to exclude. Every getter
 * turns a null field into an empty string or a new empty list, so callers can read unset fields
 * without null checks. Setters store what they are given as is.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 对应VTouchSystemAppWhiteList.json的配置内容
 */
public class EvveVelSystemAppWhiteList {

    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelSystemAppWhiteList.json";

    public static final String FILE_TYPE = "1";

    /**
     * Shared object created when the class is initialised; the field is public and not final, so
     * any code can replace it as well as fill it through the setters.
     */
    public static EvveVelSystemAppWhiteList instance = new EvveVelSystemAppWhiteList();

    private String note;
    private CopyOnWriteArrayList<PackageConfigBean> packageConfig;
    private int version;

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
        // When the list is unset, a new empty list is returned without being stored, so adding to
        // that result does not change this object; call setPackageConfig to attach a list.
        return packageConfig == null ? new CopyOnWriteArrayList<PackageConfigBean>() : packageConfig;
    }

    public void setPackageConfig(CopyOnWriteArrayList<PackageConfigBean> packageConfig) {
        this.packageConfig = packageConfig;
    }

    public static class PackageConfigBean {
        private String label;
        private String packageName;
        private List<IncludesBean> includes;
        private List<ExcludesBean> excludes;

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

        public List<IncludesBean> getIncludes() {
            // Same rule as getPackageConfig: a fresh empty list is returned each time includes is
            // null, so changes made to it are lost.
            return includes == null ? new ArrayList<IncludesBean>() : includes;
        }

        public void setIncludes(List<IncludesBean> includes) {
            this.includes = includes;
        }

        public List<ExcludesBean> getExcludes() {
            // A null excludes field also yields a new, unstored empty list on every call.
            return excludes == null ? new ArrayList<ExcludesBean>() : excludes;
        }

        public void setExcludes(List<ExcludesBean> excludes) {
            this.excludes = excludes;
        }

        /**
         * One activity of the package with a free-text note; IncludesBean and ExcludesBean hold
         * the same two fields but are separate types.
         */
        public static class IncludesBean {
            private String activityName;
            private String notes;

            public String getActivityName() {
                return activityName == null ? "" : activityName;
            }

            public void setActivityName(String activityName) {
                this.activityName = activityName;
            }

            public String getNotes() {
                return notes == null ? "" : notes;
            }

            public void setNotes(String notes) {
                this.notes = notes;
            }
        }

        public static class ExcludesBean {
            private String activityName;
            private String notes;

            public String getActivityName() {
                return activityName == null ? "" : activityName;
            }

            public void setActivityName(String activityName) {
                this.activityName = activityName;
            }

            public String getNotes() {
                return notes == null ? "" : notes;
            }

            public void setNotes(String notes) {
                this.notes = notes;
            }
        }
    }
}
