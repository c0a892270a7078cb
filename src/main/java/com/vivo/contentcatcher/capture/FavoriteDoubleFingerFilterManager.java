/*
 * Decides whether a double-finger catch may proceed, using the same chain shape as the
 * single-finger manager but its own filter list and report keys. The constructor registers the
 * filters once, and isAllowed runs them in that order. The freeform, edge-bundle and IME checks go
 * through CombinationHelper, and the component blacklist comes from
 * CombineComponentBlackListParser. There is no system-app whitelist filter. The game, flip and
 * TalkBack filters reuse the single-finger report keys, so only the event code tells the two
 * chains apart.
 */
package com.vivo.contentcatcher.capture;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.vivo.contentcatcher.persistent.config.combine.CombineComponentBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentWhiteListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameAppNameBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameComponentBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameKeyWordWhiteListParser;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelCameraMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelDeviceStateMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ordered chain of environment checks; a catch is allowed only if every check returns true. The
 * first failing filter stops the chain, is logged, and has its key reported under event "21".
 */
public class FavoriteDoubleFingerFilterManager {
    /**
     * Application context, set before registerFilters runs so the anonymous filters can read it.
     */
    private Context appContext;
    /**
     * Filled only by registerFilters; list order is check order.
     */
    private ArrayList<CatcherFilter> filters = new ArrayList<>();

    public FavoriteDoubleFingerFilterManager(Context context) {
        this.appContext = context.getApplicationContext();
        registerFilters();
    }

    private void addFilter(CatcherFilter filter) {
        filters.add(filter);
    }

    /**
     * Order decides which key is reported when several conditions fail. Later checks, including
     * the screen-size report in the curved pointer filter, are skipped after a failure.
     */
    private void registerFilters() {
        // 标记：具体验证逻辑，如果希望某项验证通过则在check方法中必须返回true
        addFilter(new CatcherFilter("Whether is in freeform area: true", "framework-freeForm-window") {
            @Override
            public boolean check(ComponentName resolveComponentName, Intent intent) {
                // Fails when CombinationHelper places the intent inside a freeform area.
                return !CombinationHelper.isInFreeFormArea(appContext, intent);
            }
        });
        // The camera and recording checks query the same policy singletons as the single-finger
        // chain, so both chains see the same restriction state.
        addFilter(new CatcherFilter("Whether is in Camera App open: true", "combine-camera-app") {
            @Override
            public boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelCameraMonitorPolicy.getInstance().isCameraRestricted(resolveComponentName);
            }
        });
        addFilter(new CatcherFilter("Whether is in Recording App open: true", "combine-recording-app") {
            @Override
            public boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(resolveComponentName);
            }
        });
        addFilter(new CatcherFilter("Whether it is keyguard lock : true", "combine-keyguard-lock") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // A missing KeyguardManager counts as unlocked, so the check passes.
                KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                return km == null || !km.isKeyguardLocked();
            }
        });
        // Refuses whenever SystemUtils reports multi-window, whatever the component.
        addFilter(new CatcherFilter("Whether it is in multi window : true", "combine-multi-window") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !SystemUtils.isInMultiWindow(appContext);
            }
        });
        // Keys here mostly start with "combine-", so this chain's intercepts can be told apart
        // from the single-finger "evvevel-" keys.
        addFilter(new CatcherFilter("Whether it is v touch app: true", "combine-evvevel-evvevel") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // Fails for this app's own package.
                return !"com.vivo.contentcatcher".equals(resolveComponentName.getPackageName());
            }
        });
        addFilter(new CatcherFilter("Whether it is child model: true", "combine-child-mode") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !ChildrenModeChecker.isChildrenModeEnabled(appContext);
            }
        });

        addFilter(new CatcherFilter("Whether it is cts model: true", "combine-cts-mode") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // Only the exact value "yes" blocks; an unset property defaults to "no" and
                // passes. The factory property below follows the same rule.
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.vivo.cts.adb.enable", "no"));
            }
        });
        addFilter(new CatcherFilter("Whether it is factory model: true", "combine-factory-mode") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.sys.factory.mode", "no"));
            }
        });
        // Example: package com.vivo.share is refused even when isMultiDisplay returns false for
        // it.
        addFilter(new CatcherFilter("Whether it is multi display app: true", "combine-multi-display") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // Fails for multi display packages and for com.vivo.share.
                return !ScreenUtils.isMultiDisplay(resolveComponentName.getPackageName()) && !"com.vivo.share".equals(resolveComponentName.getPackageName());
            }
        });
        addFilter(new CatcherFilter("Whether it is valid curved pointer: true-- curved pointer", "combine-curved-point") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // The edge-gesture bundle comes from CombinationHelper with argument 5. The
                // single-finger rule instead uses EvveVelHelper.buildPointerBundle with 4.
                Bundle extras = CombinationHelper.buildEdgeGestureBundle(appContext, intent, 5);
                // A bundle without isValidEdgePointer counts as valid. The screen size is reported
                // whether or not the pointer is valid, but only when all earlier filters passed.
                boolean isValid = extras.getBoolean("isValidEdgePointer", true);
                PersistentCatcherReporter.getInstance().reportScreenSize(resolveComponentName, extras);

                return isValid;
            }
        });

        // Uses CombinationHelper's IME rectangle test, not EvveVelHelper's.
        addFilter(new CatcherFilter("Whether it is in ime range", "combine-in-ime") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !CombinationHelper.isInImeRect(appContext, intent);
            }
        });
        // The provisioning check still comes from EvveVelHelper and matches the single-finger
        // chain.
        addFilter(new CatcherFilter("Whether it is boot-strap introduction: true", "combine-boot-strap") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelHelper.isDeviceNotProvisioned(appContext);
            }
        });
        // The whitelist comes from the EvveVel parser but the blacklist from the Combine parser.
        // Both must return true for the component to continue.
        addFilter(new CatcherFilter("whether it is in CombineComponentWhiteList: false", "combine-component-white") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // Here, passing means the whitelist parser allows the page.
                return EvveVelComponentWhiteListParser.isAllowPage(appContext, resolveComponentName);
            }
        });
        addFilter(new CatcherFilter("whether it is in CombineComponentBlackList: true", "combine-component-black") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return CombineComponentBlackListParser.isAllowPage(appContext, resolveComponentName);
            }
        });

        // As in the single-finger chain, the keyword whitelist rescues only this engine check, not
        // the app-name and game-config filters that follow.
        addFilter(new CatcherFilter("whether it is game engine: true", "evvevel-game-engine") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // A game component still passes when the keyword whitelist allows the page.
                return EvveVelGameKeyWordWhiteListParser.isAllowPage(appContext, resolveComponentName)
                        || !EvveVelHelper.isGameComponent(resolveComponentName);
            }
        });
        // Checks only the package name, so every page of a blacklisted game package fails.
        addFilter(new CatcherFilter("whether the app is game: true", "evvevel-game-name") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelGameAppNameBlackListParser.isGameAppByAppName(appContext, resolveComponentName.getPackageName());
            }
        });
        addFilter(new CatcherFilter("whether the page or package in game config: true", "evvevel-game-component") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelGameComponentBlackListParser.isGameComponent(appContext, resolveComponentName);
            }
        });

        addFilter(new CatcherFilter("check game mode: true", "evvevel-game-mode") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                // Game mode value "1" blocks unless the package is in SHORT_VIDEO_PACKAGES; null
                // or any other value passes.
                return !"1".equals(Settings.System.getString(appContext.getContentResolver(), "is_game_mode"))
                        || Arrays.asList(EvveVelHelper.SHORT_VIDEO_PACKAGES).contains(resolveComponentName.getPackageName());
            }
        });

        // Fails while the device-state policy's flip out-screen flag is true.
        addFilter(new CatcherFilter("check in xflip outScreen: true", "evvevel-xflip-outscreen-mode") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !EvveVelDeviceStateMonitorPolicy.getInstance().isFlipOutScreen();
            }
        });
        // The last filter, so TalkBack is checked only after everything else has passed.
        addFilter(new CatcherFilter("check is in talkback open: true", "EVVEVEL_TALKBACK_OPEN") {
            @Override
            boolean check(ComponentName resolveComponentName, Intent intent) {
                return !SystemUtils.isTalkBackEnabled(appContext);
            }
        });
    }

    /**
     * A null component is rejected before any filter runs, so the checks can call
     * resolveComponentName without null tests. The intent is passed through unchecked.
     */
    public boolean isAllowed(ComponentName resolveComponentName, Intent intent) {
        // Returns false with no log and no report, unlike a refusal by a filter.
        if (resolveComponentName == null) {
            return false;
        }
        // Filters run in registration order, and each is queried at most once per call.
        for (CatcherFilter filter : filters) {
            if (!filter.check(resolveComponentName, intent)) {
                LogUtils.info("CatcherFilterManagerDF", "[isAllowed] check failed, reason: " + filter.label);
                // Event "21" differs from the single-finger chain's "27". The key sent is the
                // refusing filter's own key.
                VCodeReporter.getInstance().reportIntercept(
                        "21", filter.key);
                return false;
            }
        }
        // Reached only if every filter passed, and nothing is reported in that case.
        return true;
    }

    /**
     * label is used only in the debug log; key is the reported intercept reason.
     */
    private static abstract class CatcherFilter {
        /**
         * label and key are set once in the constructor and never changed.
         */
        String label;
        String key;

        CatcherFilter(String label, String key) {
            this.label = label;
            this.key = key;
        }

        /**
         * Returns true to let the component go on to the next filter.
         */
        abstract boolean check(ComponentName resolveComponentName, Intent intent);
    }
}
