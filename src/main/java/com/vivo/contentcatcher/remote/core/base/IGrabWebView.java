package com.vivo.contentcatcher.remote.core.base;

/**
 * Single entry point for grabbing content from a web view.
 */
public interface IGrabWebView {
    /**
     * 执行对WebView 的拦截
     *
     * @return 成功还是失败
     */
    boolean doGrabWebView();
}
