/*
 * Gate for a long-press trigger. The caller passes the page under the press and the trigger intent
 * to isAllowed, which runs twenty-two rules built once in the constructor. The rules cover device
 * state first, then pointer geometry, provisioning, the component white and black lists, game
 * detection, the flip outer screen and TalkBack. They share only the application context and read
 * everything else fresh from policy singletons, config parsers, settings and system properties, so
 * the answer can change between calls without any reset.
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
 * An ordered chain of rules. A component is allowed only if every check returns true. The first
 * failing rule ends evaluation and is reported with its featureId, so later rules, including the
 * screen-size report in the curved-pointer rule, never run for that call.
 */
public class EvveVelLongPressFilterManager {
    /**
     * Assigned before registerRules, since the anonymous rules capture this field and read it on
     * every check.
     */
    private Context appContext;
    /**
     * Rules are only appended in the constructor, so the list is fixed after construction.
     */
    private ArrayList<FilterRule> rules = new ArrayList<FilterRule>();

    public EvveVelLongPressFilterManager(Context context) {
        // Rules read settings and services through the application context, so no Activity is
        // held.
        appContext = context.getApplicationContext();
        // Rules are created here, so each manager instance holds its own chain.
        registerRules();
    }

    private void addRule(FilterRule filterRule) {
        rules.add(filterRule);
    }

    /**
     * Registration order is evaluation order. check returns true to allow and false to block.
     */
    private void registerRules() {
        // 非freeform模式 true allow, false disallow
        addRule(new FilterRule("Whether is in freeform area: true", "framework-freeForm-window") {
            @Override
            public boolean check(ComponentName componentName, Intent intent) {
                // Decided from the intent alone through EvveVelHelper, whereas the two-finger
                // chain uses CombinationHelper.
                return !EvveVelHelper.isInFreeFormArea(appContext, intent);
            }
        });

        // 是否在Camera打开，true not allow, false allow
        addRule(new FilterRule("Whether is in Camera App open: true", "evvevel-camera-app") {
            @Override
            public boolean check(ComponentName componentName, Intent intent) {
                // The policy judges the component passed in; restricted means blocked.
                return !EvveVelCameraMonitorPolicy.getInstance().isCameraRestricted(componentName);
            }
        });

        // 是否在Recording打开，true not allow, false allow
        addRule(new FilterRule("Whether is in Recording App open: true", "evvevel-recording") {
            @Override
            public boolean check(ComponentName componentName, Intent intent) {
                // Same shape as the camera rule, using the recording policy.
                return !EvveVelRecordingMonitorPolicy.getInstance().isRecordRestricted(componentName);
            }
        });

        // 是否处于锁屏 true not allow, false allow
        addRule(new FilterRule("Whether it is keyguard lock : true", "evvevel-keyguard-lock") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Fetched on each check rather than stored.
                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                // A missing KeyguardManager is treated as unlocked.
                return keyguardManager == null || !keyguardManager.isKeyguardLocked();
            }
        });

        // 是否处于多窗
        addRule(new FilterRule("Whether it is in multi window : true", "evvevel-multi-window") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Blocks on any multi-window state, independent of the page.
                return !SystemUtils.isInMultiWindow(appContext);
            }
        });

        // 当前是否是VTouch，过滤Vtouch上报
        addRule(new FilterRule("Whether it is v touch app: true", "evvevel-evvevel") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // This app's own package is always blocked.
                return !"com.vivo.contentcatcher".equals(componentName.getPackageName());
            }
        });
        // 是否是儿童模式
        addRule(new FilterRule("Whether it is child model: true", "evvevel-child-mode") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Uses ChildrenModeChecker, so only a secure-setting value of 1 blocks.
                return !ChildrenModeChecker.isChildrenModeEnabled(appContext);
            }
        });
        // 是否是cts模式
        addRule(new FilterRule("Whether it is cts model: true", "evvevel-cts-mode") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // An absent property reads as "no". Only an exact "yes" blocks.
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.vivo.cts.adb.enable", "no"));
            }
        });
        // 是否是工厂模式
        addRule(new FilterRule("Whether it is factory model: true","evvevel-factory-mode") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // An absent property reads as "no". Only an exact "yes" blocks.
                return !"yes".equals(SystemPropertiesUtils.getSystemProperty("persist.sys.factory.mode", "no"));
            }
        });
        // 是否是分屏应用
        addRule(new FilterRule("Whether it is multi display app: true","evvevel-multi-display") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Multi-display packages and com.vivo.share are both blocked.
                return !ScreenUtils.isMultiDisplay(componentName.getPackageName()) && !"com.vivo.share".equals(componentName.getPackageName());
            }
        });

        // 是否在系统应用白名单中
        addRule(new FilterRule("Whether is in SystemAppWhiteList : false", "evvevel-sys-app-white") {
            @Override
            public boolean check(ComponentName componentName, Intent intent) {
                // Present only in this chain, since the two-finger chain has no system-app
                // white-list rule; false here blocks.
                return EvveVelSystemAppWhiteListParser.checkSystemAppWhiteListV2(appContext, componentName);
            }
        });

        // 是否是合法的边缘点 false拦截
        addRule(new FilterRule("Whether it is valid curved pointer: false-- curved pointer","evvevel-curved-point") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // A missing "isValidEdgePointer" key defaults to true, so the pointer counts as
                // valid.
                Bundle bundle = EvveVelHelper.buildPointerBundle(appContext, intent,1);
                boolean isCurvedPointer = bundle.getBoolean("isValidEdgePointer", true);
                // 上报屏幕尺寸数据
                PersistentCatcherReporter.getInstance().reportScreenSize(componentName, bundle);
                // Mode 1 is the long-press case, where the two-finger chain passes 3 to
                // CombinationHelper; the screen-size report runs whether or not the pointer is
                // valid.
                return isCurvedPointer;
            }
        });
        // 是否在键盘中
        addRule(new FilterRule("Whether it is in ime range","evvevel-in-ime") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Blocks when the intent places the press inside the IME rect.
                return !EvveVelHelper.isInImeRect(appContext, intent);
            }
        });
        // 是否是引导页面 true not allow, false allow
        addRule(new FilterRule("Whether it is boot-strap introduction: true","evvevel-boot-strap") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Unfinished device setup blocks.
                return !EvveVelHelper.isDeviceNotProvisioned(appContext);
            }
        });
        // 是否是允许的其他组件白名单
        addRule(new FilterRule("whether it is support EvveVelComponentWhiteList: false","evvevel-component-white") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Returned unnegated, so the white-list parser's false blocks.
                return EvveVelComponentWhiteListParser.isAllowPage(appContext, componentName);
            }
        });
        // 是否是不允许的其他组件黑名单
        addRule(new FilterRule("whether it is support EvveVelComponentBlackList: false","evvevel-component-black") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Also unnegated: the black-list parser returns allow, so its false blocks.
                return EvveVelComponentBlackListParser.isAllowPage(appContext, componentName);
            }
        });
        // 游戏引擎过滤内部键值判断
        addRule(new FilterRule("whether it is game engine: true","evvevel-game-engine") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // A keyword whitelist match allows the page even when it is detected as a game
                // component.
                return EvveVelGameKeyWordWhiteListParser.isAllowPage(appContext, componentName) || !EvveVelHelper.isGameComponent(componentName);
            }
        });
        // 游戏过滤策略实现
        addRule(new FilterRule("whether the app is game: true","evvevel-game-name") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Only the package name is matched here; component-level game config is checked by
                // the next rule.
                return !EvveVelGameAppNameBlackListParser.isGameAppByAppName(appContext, componentName.getPackageName());
            }
        });
        // 游戏下组件黑名单过滤策略
        addRule(new FilterRule("whether the page or package in game config: true","evvevel-game-component") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Blocks when the page or its package appears in the game component config.
                return !EvveVelGameComponentBlackListParser.isGameComponent(appContext, componentName);
            }
        });
        // 游戏模式
        addRule(new FilterRule("check game mode: true","evvevel-game-mode") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Only a setting equal to "1" means game mode; an unset value allows. Packages in
                // SHORT_VIDEO_PACKAGES pass even in game mode.
                return !"1".equals(Settings.System.getString(appContext.getContentResolver(), "is_game_mode")) ||
                    Arrays.asList(EvveVelHelper.SHORT_VIDEO_PACKAGES).contains(componentName.getPackageName());
            }
        });
        // xFlip外屏下的截屏策略
        addRule(new FilterRule("check in xflip outScreen: true","evvevel-xflip-outscreen-mode") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Blocks while the device-state policy reports the flip's outer screen.
                return !EvveVelDeviceStateMonitorPolicy.getInstance().isFlipOutScreen();
            }
        });
        // talkback session中过滤
        addRule(new FilterRule("check is in talkback open: true","EVVEVEL_TALKBACK_OPEN") {
            @Override
            boolean check(ComponentName componentName, Intent intent) {
                // Last rule, reached only when every earlier rule allowed.
                return !SystemUtils.isTalkBackEnabled(appContext);
            }
        });
    }

    /**
     * Called per trigger; nothing is cached, so each call re-reads every setting and policy the
     * rules consult.
     */
    public boolean isAllowed(ComponentName activityName, Intent data) {
        // A null component is rejected before any rule runs, and no intercept is reported.
        if (activityName == null) {
            LogUtils.warn("CatcherFilterManager", "[isAllowed] componentName is null!");
            return false;
        }
        // E.g. with the keyguard locked, freeform, camera and recording pass, the fourth rule
        // fails, evvevel-keyguard-lock is reported and the rest are skipped.
        for (FilterRule filterRule : rules) {
            if (!filterRule.check(activityName, data)) {
                // The log uses reason and the report uses featureId; neither affects the result.
                LogUtils.info("CatcherFilterManager", "[isAllowed] check failed, reason: " + filterRule.reason);
                // Reports the intercept with type "1" and the blocking rule's featureId.
                VCodeReporter.getInstance().reportIntercept("1", filterRule.featureId);
                return false;
            }
        }
        // True only after all rules, including the screen-size report, have run.
        return true;
    }

    /**
     * reason is used only in logs; featureId identifies the rule in intercept reports.
     */
    private static abstract class FilterRule {
        String featureId;
        String reason;
        FilterRule(String reason, String featureId) {
            this.reason = reason;
            this.featureId = featureId;
        }
        abstract boolean check(ComponentName componentName, Intent intent);
    }
}
