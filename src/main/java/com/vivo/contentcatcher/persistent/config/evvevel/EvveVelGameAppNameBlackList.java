/*
 * Shared holder that EvveVelGameAppNameBlackListParser fills in place. Only appName can be read
 * back, since version and note have setters but no getters.
 */
package com.vivo.contentcatcher.persistent.config.evvevel;

import java.util.List;

/**
 * Holds the game app-name blacklist: label substrings that mark an app as a game.
 */
public class EvveVelGameAppNameBlackList {
    public static final String DEFAULT_CONFIG_ASSETS_PATH = "evvevel/EvveVelGameAppNameBlackList.json";
    public static final String FILE_TYPE = "1";
    public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

    public static EvveVelGameAppNameBlackList instance = new EvveVelGameAppNameBlackList();

    private int version;
    private String note;
    /**
     * Null until the first parse, which EvveVelGameAppNameBlackListParser treats the same as an
     * empty list.
     */
    private List<String> appName;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<String> getAppName() {
        return appName;
    }

    public void setAppName(List<String> appName) {
        this.appName = appName;
    }
}
