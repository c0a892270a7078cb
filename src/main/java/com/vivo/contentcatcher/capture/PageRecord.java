/*
 * Mutable holder for a piece of page content plus the times it was entered and left, with plain
 * getters and setters.
 */
package com.vivo.contentcatcher.capture;

public class PageRecord {
    private String content;
    private long inTime;
    private long outTime;
    public String getContent() {
        return content;
    }

    public long getInTime() {
        return inTime;
    }

    public long getOutTime() {
        return outTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public void setOutTime(long outTime) {
        this.outTime = outTime;
    }

    /**
     * The debug string labels the record DyPageBean and quotes the content.
     */
    @Override
    public String toString() {
        return "DyPageBean{" +
                "content='" + content + '\'' +
                ", inTime=" + inTime +
                ", outTime=" + outTime +
                '}';
    }
}
