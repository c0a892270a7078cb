/*
 * Decides whether a single-finger catch may proceed for a resolved component and its trigger
 * intent. It does this by running a fixed list of rules that the constructor builds once. Each
 * rule is an anonymous FilterRule that consults system state, the monitor policy singletons or
 * config parsers, and returns true to pass. isAllowed walks the list in registration order, stops
 * at the first refusal, and logs and reports that rule. The camera, recording and flip rules read
 * policy state that this class never updates itself.
 */
package com.vivo.contentcatcher.capture;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentWhiteListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameAppNameBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameComponentBlackListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelGameKeyWordWhiteListParser;
import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelSystemAppWhiteListParser;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelCameraMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelDeviceStateMonitorPolicy;
import com.vivo.contentcatcher.persistent.feature.evvevel.policy.EvveVelRecordingMonitorPolicy;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Chain of filter rules deciding whether catching is allowed for a component.</p>
 */
public class EvveVelSingleFingerFilterManager {

    /**
     * Log tag shared by the null-component warning and the refusal log in isAllowed.
     */
    private static final String TAG = "CatcherFilterManagerSF";

    /**
     * Always the application context; every rule reads services, settings and helpers through it.
     */
    private Context context;

    // all rules
    private ArrayList<FilterRule> rules = new ArrayList<>();

    /**
     * Keeps the application context so this manager never holds an Activity. Rules are registered
     * once, here, and are checked in the order they are added.
     */
    public EvveVelSingleFingerFilterManager(Context context) {
        this.context = context.getApplicationContext();
        registerRules();
    }

    /**
     * Only appends. Nothing removes or reorders rules after registerRules, so the list order is
     * the check order.
     */
    private void addRule(FilterRule rule) {
        rules.add(rule);
    }

    /**
     * One check in the chain. isAllowedBy returns true to let the component pass. description is
     * logged and reportCode is reported only when this rule is the first to refuse.
     */
    private static abstract class FilterRule {
        String description;
        String reportCode;

        FilterRule(String description, String reportCode) {
            this.description = description;
            this.reportCode = reportCode;
        }

        abstract boolean isAllowedBy(ComponentName componentName, Intent intent);
    }

    /**
     * Order matters. isAllowed stops at the first refusing rule, so later rules never run for that
     * call. This includes the curved-pointer rule, which reports screen size as a side effect.
     */
    private void registerRules() {

        // Most descriptions end with the condition value that causes refusal: ": true" for negated
        // checks, ": false" for the whitelist rules. The log line therefore reads as the failing
        // condition.
        addRule(new FilterRule("Whether is in freeform area: true", "framework-freeForm-window") {
            @Override
            public boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelHelper.isInFreeFormArea(context, intent);
            }
        });

        // The camera and recording rules ask the shared policy singletons about this exact
        // component, so the answer depends on the policies' current state at call time.
        addRule(new FilterRule("Whether is in Camera App open: true", "evvevel-camera-app") {
            @Override
            public boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelCameraMonitorPolicy.getInstance().isCameraRestricted(componentName);
            }
        });

        addRule(new FilterRule("Whether is in Recording App open: true", "evvevel-recording") {
            @Override
            public boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName);
            }
        });

        // The literal "keyguard" is the value of Context.KEYGUARD_SERVICE, which the double-finger
        // manager uses by name.
        addRule(new FilterRule("Whether it is keyguard lock : true", "evvevel-keyguard-lock") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // A missing KeyguardManager counts as unlocked, so this rule passes.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
                return keyguardManager == null || !keyguardManager.isKeyguardLocked();
            }
        });

        // Refuses whenever SystemUtils reports multi-window, whatever the component.
        addRule(new FilterRule("Whether it is in multi window : true", "evvevel-multi-window") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !SystemUtils.isInMultiWindow(context);
            }
        });

        addRule(new FilterRule("Whether it is v touch app: true", "evvevel-evvevel") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // Refuses components of the package com.vivo.contentcatcher, which is the package
                // the trigger intents in StarterEvveVelSingleFinger target.
                return !"com.vivo.contentcatcher".equals(componentName.getPackageName());
            }
        });

        addRule(new FilterRule("Whether it is child model: true", "evvevel-child-mode") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !ChildrenModeChecker.isChildrenModeEnabled(context);
            }
        });

        addRule(new FilterRule("Whether it is cts model: true", "evvevel-cts-mode") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // Only the exact value "yes" refuses. An unset property falls back to "no" and
                // passes.
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.vivo.cts.adb.enable", "no"));
            }
        });

        addRule(new FilterRule("Whether it is factory model: true", "evvevel-factory-mode") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.sys.factory.mode", "no"));
            }
        });

        addRule(new FilterRule("Whether it is multi display app: true", "evvevel-multi-display") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // Refuses if either check matches: a multi-display package, or the package
                // com.vivo.share.
                return !ScreenUtils.isMultiDisplay(componentName.getPackageName()) &&
                        !"com.vivo.share".equals(componentName.getPackageName());
            }
        });

        // Unlike the rules above, the parser result is not negated, so the component passes only
        // when the whitelist accepts it.
        addRule(new FilterRule("Whether is in SystemAppWhiteList : false", "evvevel-sys-app-white") {
            @Override
            public boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // This uses the V2 system-app whitelist check. A false result refuses here, before
                // the pointer, IME and component list rules run.
                return EvveVelSystemAppWhiteListParser.checkSystemAppWhiteListV2(context, componentName);
            }
        });

        // Because this rule comes after the whitelist rule, the screen-size report happens only
        // for components that passed all eleven earlier rules.
        addRule(new FilterRule("Whether it is valid curved pointer: false-- curved pointer", "evvevel-curved-point") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // A bundle without "isValidEdgePointer" counts as valid. Screen size is reported
                // every time this rule is reached, whatever the result.
                Bundle bundle = EvveVelHelper.buildPointerBundle(context, intent, 4);
                boolean ret = bundle.getBoolean("isValidEdgePointer", true);
                PersistentCatcherReporter.getInstance().reportScreenSize(componentName, bundle);
                return ret;
            }
        });

        // Refuses when EvveVelHelper.isInImeRect reports the intent inside the input method
        // rectangle.
        addRule(new FilterRule("Whether it is in ime range", "evvevel-in-ime") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelHelper.isInImeRect(context, intent);
            }
        });

        // Refuses for as long as EvveVelHelper.isDeviceNotProvisioned returns true.
        addRule(new FilterRule("Whether it is boot-strap introduction: true", "evvevel-boot-strap") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelHelper.isDeviceNotProvisioned(context);
            }
        });

        // The whitelist and blacklist rules both pass on isAllowPage returning true, so a
        // component must be accepted by both lists to reach the game rules.
        addRule(new FilterRule("whether it is support EvveVelComponentWhiteList: false", "evvevel-component-white") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return EvveVelComponentWhiteListParser.isAllowPage(context, componentName);
            }
        });

        addRule(new FilterRule("whether it is support EvveVelComponentBlackList: false", "evvevel-component-black") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return EvveVelComponentBlackListParser.isAllowPage(context, componentName);
            }
        });

        // Three game rules run in sequence: keyword whitelist or engine detection, the app-name
        // blacklist, then the game component config. The keyword whitelist rescues only the engine
        // check, not the two rules that follow.
        addRule(new FilterRule("whether it is game engine: true", "evvevel-game-engine") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // A match in the game keyword whitelist lets the component pass even when it is
                // detected as a game component.
                return EvveVelGameKeyWordWhiteListParser.isAllowPage(context, componentName) ||
                        !EvveVelHelper.isGameComponent(componentName);
            }
        });

        // Looks up only the package name, so every activity of a blacklisted game package is
        // refused.
        addRule(new FilterRule("whether the app is game: true", "evvevel-game-name") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelGameAppNameBlackListParser.isGameAppByAppName(context, componentName.getPackageName());
            }
        });

        addRule(new FilterRule("whether the page or package in game config: true", "evvevel-game-component") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelGameComponentBlackListParser.isGameComponent(context, componentName);
            }
        });

        addRule(new FilterRule("check game mode: true", "evvevel-game-mode") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                // Only the exact value "1" for is_game_mode refuses. An unset value passes.
                // Packages listed in SHORT_VIDEO_PACKAGES pass even in game mode.
                return !("1".equals(Settings.System.getString(context.getContentResolver(), "is_game_mode"))) ||
                        Arrays.asList(EvveVelHelper.SHORT_VIDEO_PACKAGES).contains(componentName.getPackageName());
            }
        });

        // Refuses while the device-state policy's flip out-screen flag is true.
        addRule(new FilterRule("check in xflip outScreen: true", "evvevel-xflip-outscreen-mode") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !EvveVelDeviceStateMonitorPolicy.getInstance().isFlipOutScreen();
            }
        });

        // The last rule, so TalkBack is checked only after every other rule has passed.
        addRule(new FilterRule("check is in talkback open: true", "EVVEVEL_TALKBACK_OPEN") {
            @Override
            boolean isAllowedBy(ComponentName componentName, Intent intent) {
                return !SystemUtils.isTalkBackEnabled(context);
            }
        });
    }

    /**
     * 执行总决策链
     */
    public boolean isAllowed(ComponentName componentName, Intent intent) {
        // A null component is refused before any rule runs, and no intercept is reported for it.
        if (componentName == null) {
            // Logged as a warning, while rule refusals are logged at info level.
            LogUtils.warn(TAG, "[isAllowed] componentName is null!");
            return false;
        }

        // Rules run in list order, and each is queried at most once per call.
        for (FilterRule rule : rules) {
            // The first refusing rule decides. Its reportCode is sent with type "27", and the
            // remaining rules are skipped.
            if (!rule.isAllowedBy(componentName, intent)) {
                LogUtils.info(TAG, "[isAllowed] check failed, reason: " + rule.description);

                // Only the refusing rule's reportCode is sent. A call where every rule passes
                // reports nothing.
                VCodeReporter.getInstance().reportIntercept("27", rule.reportCode);

                return false;
            }
        }
        // Reached only when every registered rule returned true for this component.
        return true;
    }

}
