/*
 * Sends monitoring reports to an IPersistentCatcherMonitor as an integer type code plus an Intent
 * that serves only as a bag of extras. One lazily created instance is shared. Until setMonitor
 * supplies a monitor, each report is built and then dropped. Each public method fixes its own type
 * code and extra key; for example, reportAnr uses 100 with anrMessage.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.contentcatcher.common.plugin.IPersistentCatcherMonitor;

public class PersistentCatcherReporter {

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object.
     */
    private volatile static PersistentCatcherReporter instance;

    private IPersistentCatcherMonitor monitor;

    public static PersistentCatcherReporter getInstance() {
        // Checked once without the lock and again inside it, so two threads racing here still
        // create only one instance.
        if (instance == null) {
            synchronized (PersistentCatcherReporter.class) {
                if (instance == null) {
                    instance = new PersistentCatcherReporter();
                }
            }
        }
        return instance;
    }

    private void report(int type, Intent intent) {
        // Copied to a local so a concurrent setMonitor(null) between the check and the call cannot
        // leave the call with null.
        IPersistentCatcherMonitor monitor = this.monitor;
        if (monitor != null) {
            monitor.reportFFPM(type, intent);
        }
    }

    /**
     * Passing null turns reporting off.
     */
    public void setMonitor(IPersistentCatcherMonitor monitor) {
        this.monitor = monitor;
    }

    public void reportAnr(String message) {
        Intent intent = new Intent();
        intent.putExtra("anrMessage", message);
        report(100, intent);
    }

    public void reportClipboard(String content) {
        Intent intent = new Intent();
        intent.putExtra("clipboardMsg", content);
        report(106, intent);
    }

    public void reportConfig(String configName, String message) {
        Intent intent = new Intent();
        intent.putExtra("configMessage", message);
        intent.putExtra("configName", configName);
        report(103, intent);
    }

    public void reportConfigUpdate(String configName, String message) {
        Intent intent = new Intent();
        intent.putExtra("configMessage", message);
        intent.putExtra("configName", configName);
        report(102, intent);
    }

    public void reportDevice(String msg) {
        Intent intent = new Intent();
        intent.putExtra("deviceMsg", msg);
        report(107, intent);
    }

    public void reportScreenSize(ComponentName componentName, Bundle bundle) {
        // A missing flag reads as true, so only an explicit false produces a report.
        boolean isValidScreenSize = bundle.getBoolean("isValidScreenSize", true);
        if (!isValidScreenSize) {
            Intent intent = new Intent();
            String message = bundle.getString("ffpmMessage");
            // Stored as a Parcelable extra; the message is null when ffpmMessage is absent.
            intent.putExtra("componentName", componentName);
            intent.putExtra("screenSizeMsg", message);
            report(108, intent);
        }
    }

    public void reportTouchEventRegister(String message) {
        Intent intent = new Intent();
        intent.putExtra("touchEventRegisterMessage", message);
        report(104, intent);
    }

    /**
     * Shares type 104 with reportTouchEventRegister; only the extra key tells the two apart.
     */
    public void reportTouchEventRetryRegister(String message) {
        Intent intent = new Intent();
        intent.putExtra("touchEventRetryRegisterMessage", message);
        report(104, intent);
    }

    public void reportDaemonService(String message) {
        Intent intent = new Intent();
        intent.putExtra("daemonServiceMessage", message);
        report(101, intent);
    }

    public void reportTouchEventUnregister(String message) {
        Intent intent = new Intent();
        intent.putExtra("touchEventUnRegisterMessage", message);
        report(105, intent);
    }
}
