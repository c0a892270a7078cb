package com.vivo.contentcatcher.persistent.config.res;

public final class R {
    private R() {
    }
}
