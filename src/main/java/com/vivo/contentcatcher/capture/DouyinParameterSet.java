/*
 * Adds nothing to DefaultParameterSet; ParameterSetFactory creates it for the type "dy".
 */
package com.vivo.contentcatcher.capture;

public class DouyinParameterSet extends DefaultParameterSet {
    DouyinParameterSet(int token) {
        super(token);
    }
}
