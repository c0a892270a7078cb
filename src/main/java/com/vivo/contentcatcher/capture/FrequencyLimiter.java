/*
 * Limits how many calls isAllowed grants within a time window, keeping the count and the window
 * start in the "core_data" preferences under keys derived from the given key. When at least
 * windowMillis separates now from the window start, in either direction, the count returns to 0
 * and the window restarts at now. createLowFrequency grants 10 calls per day.
 */
package com.vivo.contentcatcher.capture;

import java.util.concurrent.TimeUnit;

public class FrequencyLimiter {

    private final long windowMillis;
    private final int maxCount;
    private final String countKey;
    private final String timeKey;
    private int count;
    private long windowStart;

    public FrequencyLimiter(String key, long windowMillis, int maxCount) {
        this.countKey = "key_accumulator_" + key + "count";
        this.timeKey = "key_accumulator_" + key + "time";
        this.windowMillis = windowMillis;
        this.maxCount = maxCount;
        this.count = PreferenceUtils.getInt(countKey, 0, "core_data");
        // Without a stored start, the window begins at construction time; rollWindow writes it for
        // the first time.
        this.windowStart = PreferenceUtils.getLong(timeKey, System.currentTimeMillis(), "core_data");
    }

    public static FrequencyLimiter createLowFrequency() {
        return new FrequencyLimiter("catcher_low_frequency", TimeUnit.DAYS.toMillis(1), 10);
    }

    private void rollWindow() {
        long now = System.currentTimeMillis();
        // Because the difference is absolute, a clock set back by a full window also restarts the
        // window.
        if (Math.abs(now - this.windowStart) >= this.windowMillis) {
            this.count = 0;
            this.windowStart = now;
        }
        PreferenceUtils.putInt(countKey, count, "core_data");
        PreferenceUtils.putLongCommit(timeKey, windowStart, "core_data");
    }

    /**
     * Each allowed call counts toward the limit of its window.
     */
    public boolean isAllowed() {
        rollWindow();
        // With a limit of 10, calls one to ten return true and the eleventh returns false until
        // the window rolls; refused calls do not add to the count.
        if (this.count >= this.maxCount) {
            return false;
        }
        this.count++;
        PreferenceUtils.putInt(countKey, count, "core_data");
        return true;
    }

    public void reset() {
        PreferenceUtils.remove("catcher_high_frequency", "core_data");
        PreferenceUtils.remove("catcher_low_frequency", "core_data");
        // The count goes to 0, while the window start is kept unless it has already expired.
        this.count = 0;
        rollWindow();
    }
}
