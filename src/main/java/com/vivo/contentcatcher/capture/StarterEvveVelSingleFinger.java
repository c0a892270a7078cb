/*
 * Turns gesture intents into bridge messages. Static factories build TRIGGER intents for one
 * package, each tagged with an intentAction code, and onResult later receives such an intent with
 * a toggle. Code 5 is posted at once as BridgePoster(2, 1). The other codes resolve a component
 * from the touch point and pass a lazily created filter; then, on the main thread, they are posted
 * only if the toggle is active.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.vivo.contentcatcher.common.bridge.BridgePoster;

public class StarterEvveVelSingleFinger implements IntentResultCallback {

    private ProxyBridgeManager dispatcher;

    private EvveVelLongPressFilterManager filterChain;

    private Context context;

    public StarterEvveVelSingleFinger(ProxyBridgeManager dispatcher) {
        this.dispatcher = dispatcher;
        this.context = dispatcher.getContext();
    }

    /**
     * Touch coordinates are truncated to int, so (120.7, 300.2) is sent as pointX 120 and pointY
     * 300; code 1 later maps to BridgePoster(2, 3).
     */
    public static Intent createPressStartIntent(PointF pointTouchLocation, long gestureStartTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("pointX", (int)pointTouchLocation.x);
        intent.putExtra("pointY", (int)pointTouchLocation.y);
        intent.putExtra("pressStartTime", gestureStartTime);
        intent.putExtra("intentAction", 1);

        return intent;
    }

    /**
     * Carries only code 5, with no point or time, which onResult posts directly without the filter
     * or the toggle check.
     */
    public static Intent createTriggerIntent() {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("intentAction", 5);

        return intent;
    }

    public static Intent createPressIntent(PointF pointTouchLocation, long gestureStartTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("pointX", (int)pointTouchLocation.x);
        intent.putExtra("pointY", (int)pointTouchLocation.y);
        intent.putExtra("pressStartTime", gestureStartTime);
        intent.putExtra("intentAction", 2);

        return intent;
    }

    public static Intent createSlideIntent(PointF point, long startTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("pointX", (int)point.x);
        intent.putExtra("pointY", (int)point.y);
        intent.putExtra("pressStartTime", startTime);
        intent.putExtra("intentAction", 3);

        return intent;
    }

    public static Intent createFlickIntent(PointF point, long startTime) {
        Intent intent = new Intent();
        intent.setPackage("com.vivo.contentcatcher");
        intent.setAction("com.vivo.contentcatcher.action.TRIGGER");
        intent.putExtra("pointX", (int)point.x);
        intent.putExtra("pointY", (int)point.y);
        intent.putExtra("pressStartTime", startTime);
        intent.putExtra("intentAction", 7);

        return intent;
    }

    @Override
    public void onResult(BooleanToggle toggle, Intent intent) {
        // A missing code reads as -1, which falls through to dispatchCategory and matches no
        // branch there, so nothing is posted.
        int action = intent.getIntExtra("intentAction", -1);

        LogUtils.debug("StarterEvveVelSingleFinger","[startCategory] intent is " + intent + ", type is " + action);

        if (action == 5) {
            BridgePoster poster = new BridgePoster(2, 1);
            dispatcher.postMessage(poster);
        } else {
            dispatchCategory(toggle, intent);
        }
    }

    private void dispatchCategory(final BooleanToggle isStarted, final Intent intent) {
        // Absent coordinates default to 0, so the component is then resolved for point (0, 0).
        int pointX = intent.getIntExtra("pointX", 0);
        int pointY = intent.getIntExtra("pointY", 0);
        final ComponentName componentName = PackageUtils.getSingleEvveVelComponentName(context, pointX, pointY);

        // Created on the first call and reused for every later intent.
        if (filterChain == null) {
            filterChain = new EvveVelLongPressFilterManager(context);
        }

        // A rejected intent ends here without touching the toggle or posting anything.
        if (!filterChain.isAllowed(componentName, intent)) {
            LogUtils.debug("StarterEvveVelSingleFinger","[handleCategoryWithCatcherFilter]  environment is not allow!");
            return;
        }

        final int action = intent.getIntExtra("intentAction", -1);
        WorkerThreads.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs on the main thread, not when it is queued, so a
                // toggle switched off in between drops the message.
                if (!isStarted.isActive()) {
                    return;
                }

                BridgePoster poster = null;

                // Maps codes 1, 2, 3 and 7 to second arguments 3, 4, 5 and 8; for example, a press
                // intent (code 2) becomes BridgePoster(2, 4).
                if (action == 1) {
                    poster = new BridgePoster(2, 3);
                } else if (action == 2) {
                    poster = new BridgePoster(2, 4);
                } else if(action == 3) {
                    poster = new BridgePoster(2, 5);
                } else if(action == 7) {
                    poster = new BridgePoster(2, 8);
                }

                if (poster != null) {
                    // The caller's intent is modified in place to target the resolved component
                    // before it is attached.
                    intent.setComponent(componentName);
                    poster.setIntent(intent);

                    dispatcher.postMessage(poster);

                    // Set only after a message is posted; the toggle had to be active already to
                    // reach this point.
                    isStarted.setActive(true);
                }
            }
        });

    }

}
