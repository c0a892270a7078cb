package com.vivo.contentcatcher.common.plugin;

import android.os.Bundle;

/**
 * 捞取数据接口
 */

public interface IGrab {
    /**
     * 执行捞取操作
     * @param data
     */
    void doGrab(Bundle data) throws Throwable;
}
