/*
 * test always returns true, so this check can fail only if loading or calling the class fails.
 */
package com.vivo.contentcatcher.jargenerate;

import com.vivo.contentcatcher.common.ITestLoad;

/**
 * Loaded by name from subject.apk; a successful load and call marks the subject code ready.
 */
public class TestLoad implements ITestLoad {

    @Override
    public boolean test() {
        return true;
    }
}
