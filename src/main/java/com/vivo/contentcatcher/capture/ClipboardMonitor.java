/*
 * Two listeners share one volatile field. On every page resume, the activity callback decides on
 * the heavy worker thread whether the page may be watched, and stores either the page or null. The
 * clipboard listener reads that field on each primary-clip change. initialize must run before any
 * event arrives, because both listeners use the context and clipboard manager it sets; release
 * detaches both and clears the watched page.
 */
package com.vivo.contentcatcher.capture;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelClipBoardWhiteListParser;

import org.json.JSONArray;

/**
 * While a page of the clipboard white list is in front, watches the primary clip; a clip matching
 * the list's clip types is broadcast with the list's action.
 * Failures are reported as FFPM clipboard reports.
 */
public class ClipboardMonitor implements ComponentLifecycle {
    private static final String TAG = "ClipboardMonitor";

    private final ProxyBridgeManager bridge;
    private Context context;
    private ClipboardManager clipboardManager;
    /**
     * Written on the worker thread and read by the clip listener, hence volatile; null means clip
     * changes are ignored.
     */
    private volatile ComponentName watchedPage;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Read once into a local, so a resume that switches the page mid-callback
                    // cannot change it between the null check and its uses.
                    final ComponentName page = watchedPage;
                    if (page == null) {
                        return;
                    }
                    try {
                        ClipData clip = clipboardManager.getPrimaryClip();
                        if (clip == null || clip.getItemCount() == 0) {
                            return;
                        }
                        // Only the first clip item is examined, coerced to text so that non-text
                        // items can still be matched against the list.
                        CharSequence text = clip.getItemAt(0).coerceToText(context);
                        JSONArray types = EvveVelClipBoardWhiteListParser.getClipboardTypes(page, String.valueOf(text));
                        LogUtils.debug(TAG, "[onPrimaryClipChanged] page:" + page + ",types:" + types);
                        // An empty types array means the text matched no clip type, so nothing is
                        // broadcast.
                        if (types.length() > 0) {
                            Intent intent = new Intent(EvveVelClipBoardWhiteListParser.getClipboardAction());
                            intent.putExtra("clipType", types.toString());
                            intent.putExtra("componentName", page.flattenToString());
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        // Any exception is reported as its stack trace instead of being thrown
                        // back into the clipboard callback.
                        PersistentCatcherReporter.getInstance().reportClipboard(StringUtils.stackTraceToString(e));
                    }
                }
            };

    private final ActivityCallback activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void activityResumed(int pid, int uid, final ComponentName componentName) {
            // The white-list lookup runs on the worker thread; resuming a page that is not on the
            // list clears the watched page.
            WorkerThreads.getInstance().postToHeavy(new Runnable() {
                @Override
                public void run() {
                    watchedPage = EvveVelClipBoardWhiteListParser.canRegisterClipChangedListener(context,
                            componentName) ? componentName : null;
                }
            });
        }
    };

    public ClipboardMonitor(ProxyBridgeManager bridge) {
        this.bridge = bridge;
    }

    @Override
    public void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        ActivityMonitorManager.getInstance().addCallback(activityListener);
    }

    @Override
    public void release() {
        ActivityMonitorManager.getInstance().removeCallback(activityListener);
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        watchedPage = null;
    }
}
