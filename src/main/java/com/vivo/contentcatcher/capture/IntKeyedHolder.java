/*
 * Subclass of DefaultParameterSet whose package-private constructor passes an int token up.
 */
package com.vivo.contentcatcher.capture;

public class IntKeyedHolder extends DefaultParameterSet {
    IntKeyedHolder(int token) {
        super(token);
    }
}
