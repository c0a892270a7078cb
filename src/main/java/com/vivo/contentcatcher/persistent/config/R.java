package com.vivo.contentcatcher.persistent.config;

public final class R {

    private R() {
    }

}
