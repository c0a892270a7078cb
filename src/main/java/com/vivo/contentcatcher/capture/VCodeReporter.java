/*
 * Packs report data into Intent extras and hands each report to the monitor given to setMonitor,
 * using code 202 for categories, 200 for configs, 203 for fold counts and 201 for intercepts.
 * Every report is silently dropped while no monitor is set, so setMonitor must be called first. A
 * lazily created shared instance is available through getInstance.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.contentcatcher.common.plugin.IPersistentCatcherMonitor;

import vivo.contentcatcher.VCodeConfigInfo;

public class VCodeReporter {

    private static volatile VCodeReporter instance;

    private IPersistentCatcherMonitor monitor;

    public VCodeReporter() {
    }

    /**
     * Double-checked locking on the volatile field creates the shared instance at most once,
     * though the public constructor can still create separate instances with their own monitor.
     */
    public static VCodeReporter getInstance() {
        if (instance == null) {
            synchronized (VCodeReporter.class) {
                if (instance == null) {
                    instance = new VCodeReporter();
                }
            }
        }
        return instance;
    }

    public void setMonitor(IPersistentCatcherMonitor monitor) {
        this.monitor = monitor;
    }

    public void reportCategory(String type, String category, String source, ComponentName componentName) {
        if (monitor != null) {
            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("content_category", category);
            intent.putExtra("content_source", source);
            intent.putExtra("component", componentName);
            monitor.reportVCode(202, intent);
        }
    }


    /**
     * @param configContent 使用"|"分隔每行
     */
    public void reportConfig(String mType,
            String mConfigName,
            String mConfigMemo,
            String mConfigVersion,
            String mAppName,
            String mAppActivity,
            String mAppVersion,
            String... configContent) {
        VCodeConfigInfo info = new VCodeConfigInfo();
        info.mType = mType;
        info.mConfigName = mConfigName;
        info.mConfigMemo = mConfigMemo;
        info.mConfigVersion = mConfigVersion;
        info.mAppName = mAppName;
        info.mAppActivity = mAppActivity;
        info.mAppVersion = mAppVersion;

        // A null or empty array leaves mConfigContent untouched; a single element is stored as
        // given, even if it is empty.
        if (configContent != null && configContent.length > 0) {
            if (configContent.length == 1) {
                info.mConfigContent = configContent[0];
            } else {
                // Several elements are joined with a "|" after each non-empty one, so ("a", "",
                // "b") becomes "a|b|", and input that is all empty becomes "".
                StringBuilder sb = new StringBuilder();
                for (String line : configContent) {
                    if (!TextUtils.isEmpty(line)) {
                        sb.append(line).append("|");
                    }
                }
                info.mConfigContent = sb.toString();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("config_mode_info", info);
        // Reading the field once into a local means the null check and the call use the same
        // reference, even if setMonitor runs in between.
        IPersistentCatcherMonitor monitor = this.monitor;
        if (monitor != null) {
            monitor.reportVCode(200, intent);
        }
    }

    public void reportFold(int fold, int unfold) {
        if (monitor != null) {
            Intent intent = new Intent();
            intent.putExtra("fold_count", fold);
            intent.putExtra("unfold_count", unfold);
            monitor.reportVCode(203, intent);
        }
    }


    public void reportIntercept(String type, String interceptType) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("intercept_type", interceptType);
        IPersistentCatcherMonitor monitor = this.monitor;
        if (monitor != null) {
            monitor.reportVCode(201, intent);
        }
    }

}
