/*
 * Grabs the web content under a pressed point in one of two ways. doJSGrab runs a three-step queue
 * whose steps share one Bundle: it fetches the title and point scripts, runs the title script on
 * the main thread, then runs the point script and passes its raw answer to
 * handlePointProcessResult. That method routes the answer to a failure, a text result or an image
 * result. doURLGrab reads the view's hit test through WebViewExtra and, for image and anchor hits,
 * loads the image and runs the title script before dispatching an image success. Results leave
 * only through the dispatcher classes, and the boolean returns say whether a case was taken on,
 * not whether grabbing succeeded.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.vivo.contentcatcher.capture.ActionCallback;
import com.vivo.contentcatcher.capture.ApiImageLoader;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ErrorCallback;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.ImageCallbackDispatcher;
import com.vivo.contentcatcher.capture.JsCallbackDispatcher;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.RectJsonHelper;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.ResultBundles;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.TaskQueue;
import com.vivo.contentcatcher.capture.UrlUtils;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;

import java.net.URLDecoder;

/**
 * 对按压点所在区域的web内容进行抓取，抓取策略在js当中
 */
public class GrabImplPointSingleContent extends AbstractGrabWebView {
    private static final String TAG = "GrabImplPointSingleContent";

    /**
     * A failed point grab on a page URL that matches this pattern is reported as intercepted with
     * a screenshot instead of as a plain failure. String.matches needs the whole URL to match, so
     * the trailing .* parts admit any remaining query and fragment text.
     */
    private static final String BAIDU_IFRAME_PAGE_REGEX = "https://m\\.baidu\\.com/\\?from=.*#iact=wiseindex.*";

    public GrabImplPointSingleContent(Activity activity,
                                      View webView,
                                      Bundle bundle,
                                      int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    public boolean doJSGrab() {
        LogUtils.info(TAG, "[doJSGrab] start ");
        // The steps pass values through the shared data Bundle under the keys title-js, point-js
        // and title-content. The ErrorCallback given to start reports a throwable it receives as a
        // code_exception failure with its stack trace.
        TaskQueue.create()
                .post(new ActionCallback() {
                    @Override
                    public void onAction(TaskQueue taskQueue, Bundle data) {
                        String titleJs = JSGetter.getPressPointTitleJs(mActivity.getApplicationContext(), mBundle);
                        data.putString("title-js", titleJs);

                        String js = JSGetter.getPressPointJs(mActivity, mBundle);
                        data.putString("point-js", js);
                    }
                })
                .postOnMainThread(new ActionCallback() {
                    @Override
                    public void onAction(TaskQueue taskQueue, final Bundle data) {
                        String titleJs = data.getString("title-js");
                        mJSProcessor.getTitleByJs(titleJs, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String title) {
                                LogUtils.debug(TAG, "[doJSGrab-doing] title is " + title);
                                // Stored for the third step, which reads title-content from the
                                // same bundle when the point script answers. If this callback has
                                // not fired by then, getString returns null and the title passed
                                // on is null.
                                data.putString("title-content", title);
                            }
                        });
                    }
                })
                .postOnMainThread(new ActionCallback() {
                    @Override
                    public void onAction(final TaskQueue taskQueue, final Bundle data) {
                        String js = data.getString("point-js");
                        mJSProcessor.evaluateJavaScript(mActivity, js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String content) {
                                StringUtils.logInfo(TAG, "[doJSGrab-doing] content is " + content);
                                handlePointProcessResult(content, data.getString("title-content"));
                                // The queue is disposed only here, after the point result is
                                // handled; the title step never disposes it.
                                taskQueue.dispose();
                            }
                        });
                    }
                })
                .start(new ErrorCallback() {
                    @Override
                    public void onError(Throwable throwable, Bundle data) {
                        LogUtils.error(TAG, "[doJSGrab-doing] Ceased is " + data);
                        FailureDispatcher.dispatchJSFailureWithException(
                                "failure_code_error",
                                "code_exception",
                                StringUtils.stackTraceToString(throwable));
                    }
                });
        // Always true, because success or failure is reported later through the dispatchers and
        // not through this return value.
        return true;
    }

    @Override
    public boolean doURLGrab() {
        LogUtils.info(TAG, "[doURLGrab] start ");
        // The hit type, the hit extra (the image or link URL) and the page URL are read once here
        // and shared by the checks and the queued steps below.
        final WebViewExtra extra = WebViewExtra.fromWebView(mWebView);
        // A page on one of the listed hosts returns true without starting the queue or dispatching
        // anything.
        if (extra.isUnsupportedDomain(extra.mUrl)) {
            return true;
        }
        // Anchor hits go on only when decodeSpecialAppUrl yields a URL. It does so only inside one
        // host package, so elsewhere these hit types return false here.
        boolean isSupported = extra.mHitType == WebView.HitTestResult.ANCHOR_TYPE ||
                extra.mHitType == WebView.HitTestResult.SRC_ANCHOR_TYPE;
        if (isSupported && TextUtils.isEmpty(extra.decodeSpecialAppUrl(mWebView, extra.mImageUrl))) {
            return false;
        }
        // Image hits are accepted as they are. Any unlisted hit type, including the default 0 left
        // when reflection fails, keeps isSupported false, so the method returns false without
        // queuing.
        isSupported = isSupported || extra.mHitType == WebView.HitTestResult.IMAGE_TYPE
                || extra.mHitType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                || extra.mHitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        if (isSupported) {
            TaskQueue.create().post(new ActionCallback() { //此回调作用：准备标题js并加载图片
                @Override
                public void onAction(TaskQueue taskQueue, final Bundle data) {
                    String titleJs = JSGetter.getPressPointTitleJs(mActivity.getApplicationContext(), mBundle);
                    data.putString("title-js", titleJs);
                    // Loads the image from the decoded hit-test extra. Only onSuccess fills data,
                    // and the title step later reads imageUrl, content_category and content_source
                    // from the keys the loader's bundle brought in.
                    ApiImageLoader.requestSync(
                            mWebView.getContext().getApplicationContext(),
                            UrlUtils.decodeUrl(extra.mImageUrl), new IImageLoaderAction() {
                                @Override
                                public void onSuccess(Bundle bundle) {
                                    data.putAll(bundle);
                                    // Put after putAll, so the page URL replaces any url key the
                                    // loader's bundle carried.
                                    data.putString("url", extra.mUrl);
                                }

                                @Override
                                public void onFailure(Bundle bundle) {
                                    ResultBundles.fillFailure(bundle, "failure_not_intercept", "js_grab_image");
                                    ImageCallbackDispatcher.dispatchFailure(mParseProcessResult, bundle, mToken);
                                    // Disposing stops the queue after a failed load, so no success
                                    // is dispatched for this press.
                                    taskQueue.dispose();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Reported, and the queue ends here, so no title step follows.
                                    ParseResultDispatcher.dispatch(500, StringUtils.stackTraceToString(throwable), mToken);
                                    taskQueue.dispose();
                                }
                            });
                }
            }).postOnMainThread(new ActionCallback() {  //此回调作用：获取此要点的标题
                @Override
                public void onAction(TaskQueue taskQueue, final Bundle data) {
                    String titleJs = data.getString("title-js");
                    mJSProcessor.getTitleByJs(titleJs, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String title) {
                            LogUtils.info(TAG, "[doURLGrab-doing] title = " + title);
                            final Bundle iData = new Bundle();
                            // Newlines and tabs are stripped from the title. The other values are
                            // copied from data, so any key the loader did not supply arrives as
                            // null.
                            iData.putString("title", UrlUtils.stripNewlinesAndTabs(title));
                            iData.putString("url", data.getString("url"));
                            iData.putString("imageUrl", data.getString("imageUrl"));
                            iData.putString("content_category", data.getString("content_category"));
                            iData.putString("content_source", data.getString("content_source"));
                            ImageCallbackDispatcher.dispatchSuccess(mParseProcessResult, iData, mToken);
                            taskQueue.dispose();
                        }
                    });
                }
            }).start(new ErrorCallback() {
                @Override
                public void onError(Throwable throwable, Bundle data) {
                    LogUtils.error(TAG, "[doURLGrab-doing] Throwable = " + throwable);
                    // Throwables from the steps are reported with code 500, the same code the
                    // image loader's onError uses.
                    ParseResultDispatcher.dispatch(500, StringUtils.stackTraceToString(throwable), mToken);
                }
            });
        }
        return isSupported;
    }

    /**
     * Routes the point script's raw answer. String results arrive JSON-quoted, so the literals
     * compared here carry their quotes, while an unquoted null marks a script that returned null.
     * isEmpty is tested first, so a null content never reaches startsWith.
     */
    private void handlePointProcessResult(String content, String title) {
        if (TextUtils.isEmpty(content) || TextUtils.equals("\"not_found\"", content) || content.startsWith("\"null_exception_")) {
            String webUrl = mJSProcessor.getUrl();
            // Only on pages matching the iframe pattern is the failure sent as intercepted,
            // together with the raw content and a screenshot.
            if (webUrl != null && webUrl.matches(BAIDU_IFRAME_PAGE_REGEX)) {
                FailureDispatcher.dispatchJSFailureWithScreenShot("failure_intercept", "js_grab_text", content);
            } else {
                FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_text");
            }
        } else if (TextUtils.equals("null", content)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_invalid");
        } else if (content.startsWith("\"img:")) {
            handlePointProcessImageResult(content, title);
        } else {
            handlePointProcessTextResult(content, title);
        }
    }

    private void handlePointProcessTextResult(String resultText, final String title) {
        String textRect = null;
        String content = resultText;
        boolean isChunkContent = false;
        try {
            // Worked case: for the quoted value "{r}_a_b_true", textRect is {r} (cut from index 1
            // to skip the opening quote). content is a_b, taken between the first and last
            // underscore, so inner underscores survive. The flag is true, cut up to length-1 to
            // drop the closing quote.
            if (resultText.contains("_")) { //返回内容同时携带了正文标记的矩形框、chunkContent，【前后以引号包裹】
                content = null;
                int index = resultText.lastIndexOf("_");
                textRect = resultText.substring(1, resultText.indexOf("_"));
                content = resultText.substring(resultText.indexOf("_") + 1, index);
                String chunkContent = resultText.substring(index + 1, resultText.length() - 1);
                isChunkContent = Boolean.parseBoolean(chunkContent);
            }
        } catch (Throwable throwable) {
            String stack = StringUtils.stackTraceToString(throwable);
            ParseResultDispatcher.dispatch(500, stack, mToken);
        }
        if (TextUtils.isEmpty(content)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_text");
            return;
        }
        Bundle data = new Bundle();
        data.putString("url", mJSProcessor.getUrl());
        data.putString("title", UrlUtils.stripNewlinesAndTabs(title));
        // Escaped quotes are removed and newlines and tabs turned into spaces. When the answer had
        // no underscore, the whole raw value, quotes included, is used as content.
        data.putString("content", UrlUtils.replaceNewlinesAndTabsWithSpaces(content.replace("\\\"", ""), false));
        textRect = textRect == null ? "" : textRect;
        // Backslashes are removed from the rect, and a missing rect is sent as an empty string.
        data.putString("content_rect", textRect.replace("\\", ""));
        // chunk_content repeats the unmodified content only when the flag parsed as true.
        // Boolean.parseBoolean gives false for any text other than true, ignoring case.
        data.putString("chunk_content", isChunkContent ? content : "");
        data.putString("content_category", "text-js");
        data.putString("content_source", "text_web"); //内容来源：web网页端
        JsCallbackDispatcher.onSuccess(mParseProcessResult, data, mToken);
    }

    private void handlePointProcessImageResult(String content, final String title) {
        String imgUrl = null;
        String imgRect = null;
        try {
            // Worked case: for "img:U_{r}" in quotes, indexOf(":") finds the colon after img, and
            // imgUrl is U up to the last _{. index then moves past the underscore, so imgRect is
            // {r} without the closing quote. Without _{, imgUrl runs to the closing quote and
            // imgRect is the whole value from index 0 minus its last character.
            int index = content.lastIndexOf("_{");
            imgUrl = content.substring(content.indexOf(":") + 1, index == -1 ? content.length() - 1 : index);
            index = index == -1 ? 0 : index + 1;
            imgRect = content.substring(index, content.length() - 1);
        } catch (Throwable throwable) {
            // A failed cut dispatches a 500 result. If the first substring threw, imgUrl is still
            // null and the image failure below also fires.
            ParseResultDispatcher.dispatch(500, StringUtils.stackTraceToString(throwable), mToken);
        }
        if (TextUtils.isEmpty(imgUrl)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept", "js_grab_image");
            return;
        }
        // Read before the asynchronous load, so the callback reports the URL as it was when the
        // request was made.
        final String url = mJSProcessor.getUrl();
        final String finalimgRect = imgRect;
        ApiImageLoader.request(mActivity.getApplicationContext(), imgUrl, new IImageLoaderAction() {
            @Override
            public void onSuccess(Bundle bundle) {
                bundle.putString("url", url);
                bundle.putString("title", UrlUtils.stripNewlinesAndTabs(title));
                // The rect text goes through RectJsonHelper.parseRect and is stored as that
                // result's toString.
                bundle.putString("imageRect", RectJsonHelper.parseRect(finalimgRect).toString());
                ImageCallbackDispatcher.dispatchSuccess(mParseProcessResult, bundle, mToken);
            }

            @Override
            public void onFailure(Bundle bundle) {
                ResultBundles.fillFailure(bundle, "failure_not_intercept", "js_grab_image");
                ImageCallbackDispatcher.dispatchFailure(mParseProcessResult, bundle, mToken);
            }

            @Override
            public void onError(Throwable throwable) {
                String errorMessage = StringUtils.stackTraceToString(throwable);
                FailureDispatcher.dispatchJSFailureWithException("failure_code_error", "code_exception", errorMessage);
            }
        });
    }

    /**
     * Snapshot of the view's last hit test and page URL. It is read directly from a platform
     * WebView, or, for any other view, by calling the same no-argument methods through reflection.
     */
    private static class WebViewExtra {
        private String mImageUrl;
        private String mUrl;
        private int mHitType;

        //为了返回WebViewExtra，需要对不支持的web view类型兼容
        public static WebViewExtra fromWebView(View webView) {
            WebViewExtra extra = new WebViewExtra();
            if (webView instanceof WebView) {
                WebView wv = (WebView)webView;
                WebView.HitTestResult result = wv.getHitTestResult();
                extra.mHitType = result.getType();
                extra.mImageUrl = result.getExtra();
                extra.mUrl = wv.getUrl();
            } else {
                try {
                    // If a reflective call fails, the fields set so far remain and the rest keep
                    // their defaults: null strings and hit type 0. String.valueOf turns a null
                    // return into the text null.
                    Object result = ReflectUtils.invokeNoArg(webView, "getHitTestResult");
                    extra.mHitType = (Integer) ReflectUtils.invokeNoArg(result, "getType");
                    extra.mImageUrl = String.valueOf(ReflectUtils.invokeNoArg(result, "getExtra"));
                    extra.mUrl = String.valueOf(ReflectUtils.invokeNoArg(webView, "getUrl"));
                } catch (Throwable throwable) {
                    LogUtils.error(TAG, "[getWebViewExtra] throwable is " + throwable);
                }
            }
            LogUtils.info(TAG, "[getWebViewExtra] webViewExtra is " + extra);
            return extra;
        }

        /**
         * An empty URL counts as supported; otherwise a substring match on any of three fixed
         * hosts marks the page unsupported.
         */
        public boolean isUnsupportedDomain(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            boolean unsupported = url.contains("goku.vivo.com.cn") || url.contains("topic.vivo.com.cn") || url.contains("game.vivo.com.cn");
            if (unsupported) {
                LogUtils.debug(TAG, "[handleInterceptUrl] Js cannot return text result for domain");
                return true;
            }
            return false;
        }

        /**
         * Returns a result only inside one host package, where the text from the first http onward
         * is URL-decoded as UTF-8. A null input, another package or a non-string input gives null.
         * So does an extra without http, where substring(-1) throws and is caught.
         */
        public String decodeSpecialAppUrl(View webView, Object imageUrl) {
            if (imageUrl == null) {
                return null;
            }
            try {
                String packageName = webView.getContext().getPackageName();
                if ("com.ss.android.article.news".equalsIgnoreCase(packageName) && imageUrl instanceof String) {
                    String startSchema = "http";
                    int start = ((String) imageUrl).indexOf(startSchema);
                    String finalUrl = ((String) imageUrl).substring(start);
                    return URLDecoder.decode(finalUrl, "utf-8");
                }
            } catch (Throwable throwable) {
                LogUtils.error(TAG, "handleSpecialAppUrl, Exception = " + throwable);
            }
            return null;
        }

        @Override
        public String toString() {
            return "WebViewExtra{" +
                    "mImageUrl='" + mImageUrl + '\'' +
                    ", mUrl='" + mUrl + '\'' +
                    ", mHitType=" + mHitType +
                    '}';
        }
    }
}
