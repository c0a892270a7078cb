/*
 * Declares an on/off state that implementers can set and query.
 */
package com.vivo.contentcatcher.capture;

public interface BooleanToggle {
    void setActive(boolean active);

    boolean isActive();
}
