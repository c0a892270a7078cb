/*
 * Builds a page configuration from a Bundle of short keys, copying each value once in the
 * constructor, with no setters afterwards, and exposing class name, package name, delay and a
 * toString that prints every field.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;

import java.util.ArrayList;

public class DyPageConfig {

    private String type;

    private String pageId;

    private String packageName;

    private String className;

    private long delayTimeMillis;

    private String splitEnd;

    private int inaccuracy;

    private ArrayList<String> focusClassList = new ArrayList<>();

    private ArrayList<String> thumbsUpClassList = new ArrayList<>();

    /**
     * A null bundle leaves the defaults in place: null strings, a delay of 0, inaccuracy 0 and the
     * two empty lists.
     */
    public DyPageConfig(Bundle bundle) {

        if(bundle != null) {

            type = bundle.getString("type");
            pageId = bundle.getString("id");
            packageName = bundle.getString("pN");
            className = bundle.getString("cN");
            // Bundle.getLong returns 1000 only when "dTMillis" is missing, so an explicit 0 in the
            // bundle is kept as 0.
            delayTimeMillis = bundle.getLong("dTMillis",
                    1000L);
            splitEnd = bundle.getString("splitEnd");
            inaccuracy = bundle.getInt("inaccuracy",
                    -1);
            // When a list key is missing, getStringArrayList returns null and replaces the empty
            // list set at the field, so these lists can be null after construction.
            focusClassList = bundle.getStringArrayList("focusClassList");
            thumbsUpClassList = bundle.getStringArrayList("thumbsUpClassList");
        }

    }

    public String getClassName() {
        return className;
    }

    public long getDelayTime() {
        return delayTimeMillis;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "DyPageConfigBean{" +
                "type='" + type + '\'' +
                ", id='" + pageId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", delayTime=" + delayTimeMillis +
                ", splitEnd='" + splitEnd + '\'' +
                ", inaccuracy=" + inaccuracy +
                ", focusClzList=" + focusClassList +
                ", thumbsUpClzList=" + thumbsUpClassList +
                '}';
    }
}
