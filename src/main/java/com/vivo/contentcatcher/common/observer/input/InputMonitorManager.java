/*
 * Shares one platform gesture input monitor among any number of listeners. addMonitor opens the
 * monitor when the first listener arrives, and removeMonitor closes it when the last one leaves.
 * Both are synchronized on the singleton, so an open and a close cannot interleave. Each event
 * reaches the receiver on the FingerPressWorker looper and passes through onInputEvent to every
 * listener. It is then finished with whether any listener handled it.
 */
package com.vivo.contentcatcher.common.observer.input;

import android.app.ActivityThread;
import android.hardware.input.InputManager;
import android.view.Display;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.InputMonitor;

import com.vivo.contentcatcher.capture.FingerPressWorker;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.PersistentCatcherReporter;
import com.vivo.contentcatcher.capture.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the platform's gesture input monitor while any listener is added. The monitor's events
 * arrive on the FingerPressWorker thread and go to every listener through onInputEvent.
 */
public class InputMonitorManager {
    private static final String TAG = "InputMonitorManager";

    /**
     * Copy-on-write lets onInputEvent iterate without the lock while addMonitor or removeMonitor
     * change the list on another thread.
     */
    private final List<InputMonitorCallBackWrapper> callbacks = new CopyOnWriteArrayList<>();
    private InputMonitor inputMonitor;
    private InputEventReceiver receiver;

    private InputMonitorManager() {
    }

    public static InputMonitorManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void addMonitor(InputMonitorCallBackWrapper callback) {
        // Null and already-present listeners are ignored, so a listener added twice still gets
        // each event once.
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        // Only the first listener opens the monitor. After a failed open inputMonitor is null
        // again, so the next add retries it.
        if (inputMonitor == null) {
            openMonitor();
        }
    }

    public synchronized void removeMonitor(InputMonitorCallBackWrapper callback) {
        // A listener that was never added gets no onUnregisterInputMonitor call.
        if (!callbacks.remove(callback)) {
            return;
        }
        callback.onUnregisterInputMonitor();
        // Closing when the list empties releases the platform monitor; a later addMonitor opens a
        // new one.
        if (callbacks.isEmpty()) {
            closeMonitor();
        }
    }

    /**
     * The one entry for input events: the platform receiver calls it for each event.
     */
    public boolean onInputEvent(InputEvent event) {
        boolean handled = false;
        for (InputMonitorCallBackWrapper callback : callbacks) {
            // Uses |= rather than || so every listener sees the event even after one has consumed
            // it; the result is true if any listener returned true.
            handled |= callback.onKeyEvent(event);
        }
        return handled;
    }

    private void openMonitor() {
        try {
            InputManager inputManager = ActivityThread.currentApplication().getSystemService(InputManager.class);
            inputMonitor = inputManager.monitorGestureInput(TAG, Display.DEFAULT_DISPLAY);
            receiver = new InputEventReceiver(inputMonitor.getInputChannel(),
                    FingerPressWorker.getInstance().getHandler().getLooper()) {
                @Override
                public void onInputEvent(InputEvent event) {
                    boolean handled = false;
                    try {
                        handled = InputMonitorManager.this.onInputEvent(event);
                    } finally {
                        // Runs in finally so each event is finished even if a listener throws;
                        // handled stays false in that case.
                        finishInputEvent(event, handled);
                    }
                }
            };
            LogUtils.debug(TAG, "[openMonitor] registered");
        } catch (Throwable e) {
            LogUtils.debug(TAG, "[openMonitor] failed: " + e);
            // Disposes whatever was created before the failure, leaving both fields null, then
            // reports the stack trace as a touch registration error.
            closeMonitor();
            PersistentCatcherReporter.getInstance().reportTouchEventRegister(StringUtils.stackTraceToString(e));
        }
    }

    private void closeMonitor() {
        if (receiver != null) {
            receiver.dispose();
            receiver = null;
        }
        if (inputMonitor != null) {
            inputMonitor.dispose();
            inputMonitor = null;
        }
    }

    private static class SingletonHolder {
        private static final InputMonitorManager INSTANCE = new InputMonitorManager();
    }
}
