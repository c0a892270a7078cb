/*
 * Holds a mutable set of capture settings and timing values as plain fields, each read and written
 * through its own getter and setter with no validation, ranges or locking. No setter checks or
 * changes any other field, so nothing here keeps related values such as start and end time in
 * step.
 */
package com.vivo.contentcatcher.capture;

public class CatcherConfigState {

    private boolean enabled;

    /**
     * Starts at 1 rather than the default 0, so a fresh instance reports state 1 before setState
     * is ever called, while every other field begins at zero or false.
     */
    private int state = 1;

    private long startTime;

    private long endTime;

    private int priority;

    private int level;

    private int count;

    private long lastTime;

    private long timeout;

    private long duration;

    private int displayMode;

    private boolean pending;

    public int getState() {
        return state;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCount() {
        return count;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDuration() {
        return duration;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getPriority() {
        return priority;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Stores any int unchanged; nothing ties the value to a known set of states.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
