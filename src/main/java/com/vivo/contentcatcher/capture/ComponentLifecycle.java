package com.vivo.contentcatcher.capture;

import android.content.Context;

/**
 * 组件生命周期感知接口定义
 */
public interface ComponentLifecycle {
    /**
     * 初始化
     *
     * @param context Context
     */
    void initialize(Context context);

    /**
     * 释放资源
     */
    void release();
}
