/*
 * Contract for capture parameters that ParameterSetFactory builds and fills through unpack, then
 * queries for view filtering, delay, token and the result binder; as a TimeoutListener it also
 * receives onTimeout.
 */
package com.vivo.contentcatcher.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 参数配置的接口
 */
public interface ParameterSet extends TimeoutListener {
    boolean isEnabled();

    boolean isExcludedView(View view);

    boolean isAtMentionView(View view);

    long getDelayTime();

    int getToken();

    IParseProcessResult getParseResult();

    String getType();

    int getWindowHeight();

    void unpack(Activity activity, Bundle bundle);
}
