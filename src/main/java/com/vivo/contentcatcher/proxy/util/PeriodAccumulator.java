/*
 * Counts events against a cap of 500 per one-day window, storing the count and the window start in
 * the core_data preferences so the tally survives restarts. Each method that changes the count
 * does so and then calls update. update starts a new window, with the count back at 0, once a day
 * has passed, then writes both values synchronously. check does the same roll-over before it
 * compares against the cap.
 */
package com.vivo.contentcatcher.proxy.util;

import java.util.concurrent.TimeUnit;

public class PeriodAccumulator {
    private static final int MAX_COUNT_SIGN = 500;
    private static final String PERIOD_ACCUMULATOR_DEX_COUNT_SIGN = "period_accumulator_dex_opt_frequent_acc_count_sign";
    private static final String PERIOD_ACCUMULATOR_DEX_TIME_SIGN = "period_accumulator_dex_opt_frequent_acc_time_sign";

    private int mLastCount;
    private long mLastUpdateTime;
    private final long mFreshPeriodTime;
    private final int mMaxCount;

    public PeriodAccumulator() {
        mFreshPeriodTime = TimeUnit.DAYS.toMillis(1);
        mMaxCount = MAX_COUNT_SIGN;
        mLastCount = PrefsUtils.getInt(
                PERIOD_ACCUMULATOR_DEX_COUNT_SIGN,
                0,
                getSpName()
        );
        mLastUpdateTime = PrefsUtils.getLong(
                PERIOD_ACCUMULATOR_DEX_TIME_SIGN,
                System.currentTimeMillis(),
                getSpName()
        );
    }

    private void update() {
        // abs also starts a new window when the clock has moved backwards by a day or more.
        if (Math.abs(System.currentTimeMillis() - mLastUpdateTime) >= mFreshPeriodTime) {
            mLastCount = 0;
            mLastUpdateTime = System.currentTimeMillis();
        }
        PrefsUtils.putIntSync(PERIOD_ACCUMULATOR_DEX_COUNT_SIGN, mLastCount, getSpName());
        PrefsUtils.putLongSync(PERIOD_ACCUMULATOR_DEX_TIME_SIGN, mLastUpdateTime, getSpName());
    }

    public boolean check() {
        update();
        // For example, with 499 stored check is true. After one add the count is 500 and check
        // stays false until a day has passed since the window start.
        return mLastCount < mMaxCount;
    }

    public void add() {
        mLastCount += 1;
        update();
    }

    public void reduce() {
        mLastCount -= 1;
        update();
    }

    public void reset() {
        mLastCount = 0;
        update();
    }

    public int getCount() {
        return mLastCount;
    }

    private String getSpName() {
        return PrefsUtils.Prefs.CORE_DATA;
    }
}
