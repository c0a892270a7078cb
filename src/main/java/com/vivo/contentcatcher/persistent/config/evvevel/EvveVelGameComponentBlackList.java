/*
 * Adds only its own assets path and shared instance; the instance field hides the parent's.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

/**
 * Holds the game component blacklist; same shape as EvveVelComponentBlackList.
 */
public class EvveVelGameComponentBlackList extends EvveVelComponentBlackList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelGameComponentBlackList.json";

    public static EvveVelGameComponentBlackList instance = new EvveVelGameComponentBlackList();
}
