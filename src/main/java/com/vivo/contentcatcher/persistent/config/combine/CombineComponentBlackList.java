/*
 * Adds no fields to its parent. Only its own assets path and its own shared instance tell it
 * apart, and that instance field hides the parent's static one.
 */
package com.vivo.contentcatcher.persistent.config.combine;

import com.vivo.contentcatcher.persistent.config.evvevel.EvveVelComponentBlackList;

/**
 * Holds the combine component blacklist; same shape as EvveVelComponentBlackList.
 */
public class CombineComponentBlackList extends EvveVelComponentBlackList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "combine/CombineComponentBlackList.json";

    public static CombineComponentBlackList instance = new CombineComponentBlackList();
}
