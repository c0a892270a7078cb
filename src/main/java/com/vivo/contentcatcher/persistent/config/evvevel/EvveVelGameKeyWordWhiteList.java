/*
 * Shared holder for the game keyword whitelist that reuses its parent's version, note and list;
 * EvveVelGameKeyWordWhiteListParser fills instance and reads it back.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

/**
 * Holds the pages let through although their class names carry a game keyword; same shape as
 * EvveVelComponentWhiteList.
 */
public class EvveVelGameKeyWordWhiteList extends EvveVelComponentWhiteList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelGameKeyWordWhiteList.json";

    public static EvveVelGameKeyWordWhiteList instance = new EvveVelGameKeyWordWhiteList();
}
