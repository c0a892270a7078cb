/*
 * Handles a two-finger press on a web page by deciding from the web view's hit-test result whether
 * to grab, then extracting what lies under the press point. doURLGrab stores the hit-test extra in
 * mImageUrl, and doJSGrab later copies it into mBundle before building the point script. doJSGrab
 * chains three queued steps over one shared args Bundle: build both scripts, evaluate the title,
 * then evaluate the content script. The content result is sorted into a failure marker, an "img:"
 * result loaded through ApiImageLoader, or a text result with an optional rect and chunk flag.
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

public class GrabImplPointDoubleContent extends AbstractGrabWebView {
    private static final String TAG = "GrabImplPointDoubleContent";

    public GrabImplPointDoubleContent(Activity activity, View webView, Bundle bundle, int token) {
        super(activity, webView, bundle, token);
    }

    @Override
    protected boolean isDoubleFinger() {
        // Returns true to flag this grabber as the two-finger variant.
        return true;
    }

    /**
     * Snapshot of the hit-test type, the hit-test extra string and the page URL, taken once per
     * doURLGrab call.
     */
    private static class WebViewExtra {
        private String mImageUrl;
        private String mUrl;
        private int mHitType;

        public static WebViewExtra fromWebView(View webView) {
            WebViewExtra result = new WebViewExtra();
            // A platform WebView is queried directly; any other view is queried by reflection
            // using the same method names.
            if (webView instanceof WebView) {
                WebView realWebView = (WebView) webView;
                WebView.HitTestResult hitTest = realWebView.getHitTestResult();
                result.mHitType = hitTest.getType();
                result.mImageUrl = hitTest.getExtra();
                result.mUrl = realWebView.getUrl();
            } else {
                try {
                    // If reflection fails, the error is only logged and fields not yet set keep
                    // their defaults: hit type 0 (UNKNOWN_TYPE) and null strings. String.valueOf
                    // turns a null return into the text "null".
                    Object hitTest = ReflectUtils.invokeNoArg(webView, "getHitTestResult");
                    result.mHitType = (Integer) ReflectUtils.invokeNoArg(hitTest, "getType");
                    result.mImageUrl = String.valueOf(ReflectUtils.invokeNoArg(hitTest, "getExtra"));
                    result.mUrl = String.valueOf(ReflectUtils.invokeNoArg(webView, "getUrl"));
                } catch (Throwable throwable) {
                    LogUtils.error(TAG, "[getWebViewExtra] throwable is " + throwable);
                }
            }
            LogUtils.info(TAG, "[getWebViewExtra] webViewExtra is " + result);
            return result;
        }

        /**
         * This is a plain substring test, so a marker anywhere in the URL (host, path or query)
         * excludes it. Null or empty URLs are never excluded.
         */
        public boolean isExcludedDomain(final String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            boolean isExclude = false;
            if (url.contains("portal.example")) {
                isExclude = true;
            } else if (url.contains("topic.example")) {
                isExclude = true;
            } else if (url.contains("game.example")) {
                isExclude = true;
            }

            if (isExclude) {
                LogUtils.debug(TAG, "[handleInterceptUrl] Js cannot return text result for domain");
            }

            return isExclude;
        }

        public String decodeSpecialAppUrl(View webView, Object imageUrl) {
            if (imageUrl == null) {
                return null;
            }

            try {
                if ("com.ss.android.article.news".equalsIgnoreCase(webView.getContext().getPackageName())
                        && imageUrl instanceof String) {
                    return URLDecoder.decode(((String) imageUrl).substring(
                            ((String) imageUrl).indexOf("http")),"utf-8");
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

    @Override
    public boolean doURLGrab() {
        LogUtils.info(TAG, "[doURLGrab] start ");
        boolean shouldGrab;
        boolean isLinkUrl;

        WebViewExtra webViewExtra = WebViewExtra.fromWebView(mWebView);
        // 排除某些域名
        if (webViewExtra.isExcludedDomain(webViewExtra.mUrl)) {
            // Excluded domains return true at once, before the hit type is checked and without
            // updating mImageUrl.
            return true;
        }

        // 链接类型需能解析出特殊应用的url
        if (WebView.HitTestResult.ANCHOR_TYPE == webViewExtra.mHitType
                || WebView.HitTestResult.SRC_ANCHOR_TYPE == webViewExtra.mHitType) {
            // A link hit counts only if its extra decodes to a non-empty URL; otherwise the grab
            // is refused. The decoded value serves only as this check and is not stored.
            final String decodedUrl = webViewExtra.decodeSpecialAppUrl(mWebView, webViewExtra.mImageUrl);
            if (TextUtils.isEmpty(decodedUrl)) {
                return false;
            }
            isLinkUrl = true;
        } else {
            isLinkUrl = false;
        }

        // 图片类型直接抓取
        if (WebView.HitTestResult.IMAGE_TYPE == webViewExtra.mHitType
                || WebView.HitTestResult.IMAGE_ANCHOR_TYPE == webViewExtra.mHitType
                || WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == webViewExtra.mHitType) {
            shouldGrab = true;
        } else {
            shouldGrab = isLinkUrl;
        }

        // Stored on every path that gets past the domain check, including the path that returns
        // false.
        mImageUrl = webViewExtra.mImageUrl;
        return shouldGrab;
    }

    @Override
    public boolean doJSGrab() {

        LogUtils.info(TAG, "[doJSGrab] start ");

        TaskQueue.create()
                .post(new ActionCallback() {
                    @Override
                    public void onAction(TaskQueue sender, Bundle args) {
                        String titleJs = JSGetter.getPressPointTitleJs(mActivity.getApplicationContext(), mBundle);
                        args.putString("title-js", titleJs);

                        // mImageUrl must be in mBundle before getPressPointJsDouble builds the
                        // content script from that bundle.
                        mBundle.putString("imageUrl", mImageUrl);
                        String contentJs = JSGetter.getPressPointJsDouble(mActivity, mBundle);
                        args.putString("point-js-double", contentJs);
                    }
                })
                .postOnMainThread(new ActionCallback() {
                    @Override
                    public void onAction(final TaskQueue sender, final Bundle args) {
                        String titleJs = args.getString("title-js");
                        // This step does not dispose the queue. Its title is kept in args under
                        // "title-content" for the content step to read.
                        mJSProcessor.getTitleByJs(titleJs, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String title) {
                                LogUtils.debug(TAG, "[doJSGrab-doing] title is " + title);
                                args.putString("title-content", title);
                            }
                        });
                    }
                })
                .postOnMainThread(new ActionCallback() {
                    @Override
                    public void onAction(final TaskQueue sender, final Bundle args) {
                        String pointJsDouble = args.getString("point-js-double");
                        mJSProcessor.evaluateJavaScript(mActivity, pointJsDouble,
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String content) {
                                        StringUtils.logInfo(TAG, "[doJSGrab-doing] content is " + content);
                                        // The title is whatever "title-content" holds in args when
                                        // the content callback fires.
                                        handlePointProcessResult(content, args.getString("title-content"));
                                        sender.dispose();
                                    }
                                });

                    }
                })
                .start(new ErrorCallback() {
                    @Override
                    public void onError(final Throwable e, final Bundle args) {
                        // Only args is logged here; the stack trace goes into the failure
                        // dispatch.
                        LogUtils.error(TAG, "[doJSGrab-doing] Ceased is " + args);
                        FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                                "code_exception",StringUtils.stackTraceToString(e));
                    }
                });
        // Returns true once the queue starts; results arrive later through the dispatchers.
        return true;
    }

    /**
     * Values arrive as JSON-quoted strings, so markers are matched with their quotes. The checks
     * run in order: empty or null gives "js_grab_web_input", literal null gives "js_grab_invalid",
     * not_found or a null_exception_ prefix gives "js_grab_text". A leading "img: is handled as an
     * image; anything else is handled as text.
     */
    private void handlePointProcessResult(String returnValue, final String title) {
        if (TextUtils.isEmpty(returnValue)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                    "js_grab_web_input");
        } else if (TextUtils.equals("null", returnValue)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                    "js_grab_invalid");
        } else if (TextUtils.equals("\"not_found\"", returnValue) || returnValue.startsWith("\"null_exception_")) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                    "js_grab_text");
        } else {

            if (returnValue.startsWith("\"img:")) {
                handlePointProcessImageResult(returnValue, title);
            } else {
                handlePointProcessTextResult(returnValue, title);
            }
        }
    }

    private void handlePointProcessTextResult(String returnValue, final String title) {
        String content = null;
        String contentRect = null;
        boolean chunkContent = false;
        try {
            // This check also catches the null_manualScreenshot marker, which the caller does not
            // filter.
            if (checkReturnValueInvalid(returnValue)) {
                FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                        "js_grab_text");
                return;
            }

            // Expected form is "RECT_CONTENT_FLAG" in quotes. Example: "{r}_a_b_true" gives rect
            // "{r}", content "a_b" (text between the first and last underscore) and chunk flag
            // true. With a single underscore, the content substring has its end before its start,
            // so it throws; content stays null.
            if (returnValue.contains("_")) {
                int lastIndex = returnValue.lastIndexOf("_");
                contentRect = returnValue.substring(1, returnValue.indexOf("_"));
                content = returnValue.substring(returnValue.indexOf("_")+1, lastIndex);
                chunkContent = Boolean.parseBoolean(returnValue.substring(lastIndex + 1, returnValue.length() -1));
            } else {
                // With no underscore, the whole raw value, surrounding quotes included, becomes
                // the content.
                content = returnValue;
            }

        }catch (Throwable throwable){
            // After a parse error is reported as 500, execution continues. If content was not
            // assigned, a "js_grab_text" failure is also dispatched.
            ParseResultDispatcher.dispatch(500,
                    StringUtils.stackTraceToString(throwable),mToken);
        }


        if (TextUtils.isEmpty(content)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                    "js_grab_text");
        } else {
            Bundle payload = new Bundle();
            payload.putString("url", mJSProcessor.getUrl()); //以接口返回url为准
            payload.putString("title", UrlUtils.stripNewlinesAndTabs(title));

            // Escaped quotes are removed, and newlines and tabs become spaces.
            String newContent = UrlUtils.replaceNewlinesAndTabsWithSpaces(content.replace("\\\"", ""),false);

            payload.putString("content", newContent);
            // Backslashes are stripped from the rect JSON; an empty string is sent when no rect
            // was parsed.
            payload.putString("content_rect",
                    (contentRect != null) ? contentRect.replace("\\","") : "");
            // When the flag is true, chunk_content carries the raw content from before the cleanup
            // above; otherwise it is empty.
            payload.putString("chunk_content", chunkContent ? content : "");

            payload.putString("content_category",
                    "text-js");
            payload.putString("content_source",
                    "text_web");

            JsCallbackDispatcher.onSuccess(mParseProcessResult, payload, mToken);
        }
    }

    private boolean checkReturnValueInvalid(String returnValue) {
        // True for any of the three quoted failure-marker prefixes.
        return returnValue.startsWith("\"null_manualScreenshot")
                || returnValue.startsWith("\"null_exception_")
                || returnValue.startsWith("\"not_found\"");
    }

    private void handlePointProcessImageResult(String returnValue, final String title) {
        String imageUrl = null;
        String imageRect = null;
        try {
            int lastIndex = returnValue.lastIndexOf("_{");
            imageUrl = returnValue.substring(returnValue.indexOf(":")+1,
                    (lastIndex == -1 ? returnValue.length() - 1 : lastIndex));
            imageRect = returnValue.substring(lastIndex == -1 ? 0 : lastIndex + 1
                    ,returnValue.length() - 1);
        }catch (Throwable throwable){
            ParseResultDispatcher.dispatch(500,
                    StringUtils.stackTraceToString(throwable),mToken);
        }


        // This also covers a parse exception, where both the 500 report and this image failure are
        // dispatched.
        if (TextUtils.isEmpty(imageUrl)) {
            FailureDispatcher.dispatchJSFailure("failure_not_intercept",
                    "js_grab_image");
            return;
        }

        // Read before the asynchronous load, so the payload uses the URL current at parse time.
        final String url = mJSProcessor.getUrl(); //以接口返回url为准
        final String tempImageRect = imageRect;
        // The image URL is decoded before the request. A loader failure marks the loader's own
        // payload as "js_grab_image", an error becomes a code exception, and a success gets url,
        // title and the parsed rect added.
        ApiImageLoader.request(mActivity.getApplicationContext(), UrlUtils.decodeUrl(imageUrl), new IImageLoaderAction() {
                    @Override
                    public void onFailure(Bundle payload) {
                        ResultBundles.fillFailure(payload,
                                "failure_not_intercept",
                                "js_grab_image");
                        ImageCallbackDispatcher.dispatchFailure(mParseProcessResult, payload,mToken);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        FailureDispatcher.dispatchJSFailureWithException("failure_code_error",
                                "code_exception",StringUtils.stackTraceToString(throwable));
                    }

                    @Override
                    public void onSuccess(Bundle payload) {
                        payload.putString("url", url);
                        payload.putString("title", UrlUtils.stripNewlinesAndTabs(title));
                        payload.putString("imageRect", RectJsonHelper.parseRect(tempImageRect).toString());
                        ImageCallbackDispatcher.dispatchSuccess(mParseProcessResult, payload,mToken);
                    }
                });
    }
}
