/*
 * Turns two-finger touch positions into TRIGGER intents for this app's own package and, when one
 * comes back through onResult, routes it to the proxy bridge. The three static builders mark each
 * intent with an intentAction code: 1 for trigger, 4 for motion and 6 for cancel. onResult sends
 * cancels straight to the bridge. Every other code is filtered on the calling thread and then
 * posted from the main thread, and only while the supplied toggle is still active.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.vivo.contentcatcher.common.bridge.BridgePoster;

/**
 * Builds intents for this app's own TRIGGER action. After EvveVelDoubleFingerFilterManager allows the
 * component under the two fingers, forwards them as bridge code 2 messages.
 */
public class EvveVelDoubleFingerStarter implements IntentResultCallback {

    /**
     * Taken from the manager in the constructor, so the manager must already hold a context when
     * this object is built.
     */
    private Context context;
    private ProxyBridgeManager host;
    /**
     * Created lazily on the first filtered result and reused after that.
     */
    private EvveVelDoubleFingerFilterManager filter;

    public EvveVelDoubleFingerStarter(ProxyBridgeManager manager) {
        host = manager;
        context = host.getContext();
    }

    public static Intent buildTriggerIntent(PointF pointFrom, PointF pointTo, long pressStartTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        // Coordinates are truncated to whole pixels, so a touch at 120.7 is stored as 120.
        intent.putExtra("pointX1", (int) pointFrom.x);
        intent.putExtra("pointY1", (int) pointFrom.y);
        intent.putExtra("pointX2", (int) pointTo.x);
        intent.putExtra("pointY2", (int) pointTo.y);
        intent.putExtra("pressStartTime", pressStartTime);
        // onResult and handleCategoryWithFilter switch on this code.
        intent.putExtra("intentAction", 1);
        return intent;
    }

    public static Intent buildCancelIntent() {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("intentAction", 6);
        return intent;
    }

    public static Intent buildMotionIntent(PointF pointFrom, PointF pointTo, long pressStartTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("pointX1", (int) pointFrom.x);
        intent.putExtra("pointY1", (int) pointFrom.y);
        intent.putExtra("pointX2", (int) pointTo.x);
        intent.putExtra("pointY2", (int) pointTo.y);
        intent.putExtra("pressStartTime", pressStartTime);
        intent.putExtra("intentAction", 4);
        return intent;
    }

    private void handleCategoryWithFilter(final BooleanToggle toggle, final Intent intent) {
        // Read here so the main-thread runnable gets a final copy. A missing extra gives -1, which
        // matches no branch below, so nothing is posted.
        final int type = intent.getIntExtra("intentAction", -1);
        int pointX1 = intent.getIntExtra("pointX1", 0);
        int pointY1 = intent.getIntExtra("pointY1", 0);
        int pointX2 = intent.getIntExtra("pointX2", 0);
        int pointY2 = intent.getIntExtra("pointY2", 0);
        // The component is looked up from both finger positions, not from the foreground activity,
        // so the filter judges what lies under the fingers.
        final ComponentName componentName = PackageUtils.getDoubleEvveVelComponentName(context, pointX1, pointY1, pointX2, pointY2);
        if (filter == null) {
            filter = new EvveVelDoubleFingerFilterManager(context);
        }
        if (!filter.isAllowed(componentName, intent)) {
            LogUtils.debug("StarterEvveVelDoubleFinger", "[handleCategoryWithCatcherFilter]  environment is not allow!");
            return;
        }

        WorkerThreads.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // The toggle is checked again when the runnable actually runs. If the gesture was
                // deactivated after filtering, the message is dropped.
                if (!toggle.isActive()) {
                    return;
                }
                BridgePoster poster = null;
                // Intent codes map to bridge sub-codes: 1 gives 7, 2 gives 4 and 4 gives 6. Any
                // other code leaves poster null and sends nothing.
                if (type == 1) {
                    poster = new BridgePoster(2, 7);
                } else if (type == 2) {
                    poster = new BridgePoster(2, 4);
                } else if (type == 4) {
                    poster = new BridgePoster(2, 6);
                }
                if (poster != null) {
                    // The resolved component is written into the caller's intent object before it
                    // is posted.
                    intent.setComponent(componentName);
                    poster.setIntent(intent);
                    host.postMessage(poster);
                    toggle.setActive(true);
                }
            }
        });
    }

    @Override
    public void onResult(BooleanToggle toggle, Intent intent) {
        int type = intent.getIntExtra("intentAction", -1);
        LogUtils.debug("StarterEvveVelDoubleFinger", "[startCategory] intent is " + intent + ", type is " + type);
        // Cancel skips the component lookup and the filter, and its bridge message carries no
        // intent.
        if (type == 6) {
            BridgePoster poster = new BridgePoster(2, 2);
            host.postMessage(poster);
            return;
        }
        handleCategoryWithFilter(toggle, intent);
    }
}
