/*
 * Holds a config as plain data: a label, a note, a version, and a list of application entries.
 * Each entry gives a label, an integer call type, a child package name and a list of child
 * activity names. The public static instance is the shared copy that
 * TipsActivityChangeWhiteListParser fills and reads. Getters return fields exactly as stored, so
 * strings and lists can be null until they are set.
 */
package com.vivo.contentcatcher.persistent.conifg.tips;

import java.util.List;

public class TipsActivityChangeWhiteList {

    //TIPS监听界面变化白名单
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "tips/TipsActivityChangeWhiteList.json";

    public static TipsActivityChangeWhiteList instance = new TipsActivityChangeWhiteList();

    public static final String FILE_TYPE = "1";

    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    private String label;

    private String note;

    private int version;

    /**
     * Null until setApplicationList is called. The lookup treats null like an empty list and
     * parses again.
     */
    private List<applicationBean> applicationList;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<applicationBean> getApplicationList() {
        return applicationList;
    }

    public void setApplicationList(List<applicationBean> applicationList) {
        this.applicationList = applicationList;
    }

    public static class applicationBean {
        private String label;
        /**
         * Holds 0 when not set. It is compared with the type a caller passes, TYPE_ONRESUME (1) or
         * TYPE_ONPAUSE (2), so 0 matches neither.
         */
        private int callType;
        private String childPackageName;
        private List<String> childActivityList;

        public String getChildPackageName() {
            return childPackageName;
        }

        public void setChildPackageName(String childPackageName) {
            this.childPackageName = childPackageName;
        }

        public List<String> getChildActivityList() {
            return childActivityList;
        }

        public void setChildActivityList(List<String> childActivityList) {
            this.childActivityList = childActivityList;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getCallType() {
            return callType;
        }

        public void setCallType(int callType) {
            this.callType = callType;
        }

        /**
         * Prints all four fields; a null activity list prints as null.
         */
        @Override
        public String toString() {
            return "applicationBean{" +
                    "label='" + label + '\'' +
                    ", callType=" + callType +
                    ", childPackageName='" + childPackageName + '\'' +
                    ", childActivityList=" + childActivityList +
                    '}';
        }
    }

}
