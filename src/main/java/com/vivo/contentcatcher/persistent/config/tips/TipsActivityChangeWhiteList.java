/*
 * Holds the tips activity-change whitelist as plain beans. A shared instance carries a version, a
 * note, a label and a list of application entries. Each entry names a child package, its child
 * activity class names, a call type, a mapping code and a label. The parser in this package fills
 * the shared instance from JSON and indexes the entries by child package name. Only the list
 * getters replace null with an empty list; the string getters may return null.
 */
package com.vivo.contentcatcher.persistent.config.tips;

import java.util.ArrayList;
import java.util.List;

public class TipsActivityChangeWhiteList {
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "tips/TipsActivityChangeWhiteList.json";
    public static final String FILE_TYPE = "1";
    /**
     * Shared copy written by the parser's initConfigInstance; the field is not final.
     */
    public static TipsActivityChangeWhiteList instance = new TipsActivityChangeWhiteList();
    private List<applicationBean> applicationList;
    private String label;
    private String note;
    private int version;

    /**
     * Returns the stored list itself, so the parser's clear after caching empties it on the shared
     * instance. When unset, a new empty list is returned on each call.
     */
    public List<applicationBean> getApplicationList() {
        return this.applicationList == null ? new ArrayList<>() : this.applicationList;
    }

    public String getLabel() {
        return this.label;
    }

    public String getNote() {
        return this.note;
    }

    public int getVersion() {
        return this.version;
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
     * One application entry. The lookups match a component by its package name's hash against
     * childPackageName's, and by exact class name in childActivityList; callType is compared with
     * the caller's value.
     */
    public static class applicationBean {
        private int callType;
        private List<String> childActivityList;
        private String childPackageName;
        private String label;
        private String mappingCode;

        public int getCallType() {
            return this.callType;
        }

        public List<String> getChildActivityList() {
            return this.childActivityList == null ? new ArrayList<>() : this.childActivityList;
        }

        public String getChildPackageName() {
            return this.childPackageName;
        }

        public String getLabel() {
            return this.label;
        }

        public String getMappingCode() {
            return this.mappingCode;
        }

        public void setCallType(int callType) {
            this.callType = callType;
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

        public void setMappingCode(String mappingCode) {
            this.mappingCode = mappingCode;
        }

        @Override
        public String toString() {
            return "applicationBean{label='" + this.label + '\'' + ", callType=" + this.callType + ", mappingCode=" + this.mappingCode + ", childPackageName='" + this.childPackageName + '\'' + ", childActivityList=" + this.childActivityList + '}';
        }
    }
}
