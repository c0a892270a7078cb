/*
 * Grabs the content a user long-pressed in a web view and reports it through the result senders.
 * doURLGrab reads the view's hit-test result and handles image hits, plus anchor hits in one host
 * app. It loads the image and queries the page title through a task chain before sending success.
 * doJSGrab runs a title script and then a point script, sharing a bundle across chain steps, and
 * hands the point script's quoted string to handlePointProcessResult, which splits it into an
 * image or text result. WebViewExtra gathers the hit type, hit extra and page URL, either directly
 * or by reflection.
 */
package com.vivo.contentcatcher.remote.feature.commongrabimpl;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.vivo.contentcatcher.common.chain.ChainCallback;
import com.vivo.contentcatcher.common.chain.ErrorCallback;
import com.vivo.contentcatcher.common.chain.TaskChain;
import com.vivo.contentcatcher.common.image.ImageRectParser;
import com.vivo.contentcatcher.common.log.AppLog;
import com.vivo.contentcatcher.common.util.ReflectionUtils;
import com.vivo.contentcatcher.common.util.ThrowableUtils;
import com.vivo.contentcatcher.remote.core.ImageLoader;
import com.vivo.contentcatcher.remote.core.base.AbstractGrabWebView;
import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;
import com.vivo.contentcatcher.remote.core.javascript.JSGetter;
import com.vivo.contentcatcher.remote.core.text.TextSanitizer;
import com.vivo.contentcatcher.remote.result.dispatch.FailureReporter;
import com.vivo.contentcatcher.remote.result.dispatch.sender.ContentResultSender;
import com.vivo.contentcatcher.remote.result.dispatch.sender.ResultDispatcher;

import java.net.URLDecoder;

public class GrabImplPointContent extends AbstractGrabWebView {

    private static final String TAG = "GrabImplPointContent";

    public GrabImplPointContent(Activity activity, View view, Bundle bundle, int token) {
        super(activity, view, bundle, token);
    }

    @Override
    public boolean doURLGrab() {
        AppLog.debug(TAG, "[doURLGrab] start ");

        // Captured once and read later from asynchronous callbacks, so its fields reflect the hit
        // test as it stood when doURLGrab started.
        final WebViewExtra extra = WebViewExtra.fromView(mGrabView);

        // Pages on the listed hosts count as handled: true is returned without any result or
        // failure being sent.
        if (extra.handleInterceptUrl(extra.url)) {
            return true;
        }

        boolean isInterceptHitType = false;
        // Anchor hits go on only when handleSpecialAppUrl yields a non-empty URL, which needs the
        // host app to have one specific package name; otherwise false tells the caller this path
        // did not take the press. Other hit types fall through to the image check below.
        switch (extra.hitType) {
            case WebView.HitTestResult.ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                if (TextUtils.isEmpty(extra.handleSpecialAppUrl(mGrabView, extra.imageUrl))) {
                    return false;
                }
                isInterceptHitType = true;
                break;
        }

        // Image, image-anchor and src-image-anchor hits are always treated as intercepted, so true
        // is returned at once while the result is sent later from callbacks.
        isInterceptHitType = isInterceptHitType || extra.hitType == WebView.HitTestResult.IMAGE_TYPE
                || extra.hitType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                || extra.hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;

        if (isInterceptHitType) {
            TaskChain.create().start(new ChainCallback() {
                @Override
                public void run(final TaskChain queue, final Bundle args) {
                    // Loads the hit-test extra as is; the decoded URL from handleSpecialAppUrl
                    // only served as a gate and is not used here.
                    ImageLoader.loadHitImage(mGrabView.getContext().getApplicationContext(), extra.imageUrl,
                            new IImageLoaderAction() {
                                @Override
                                public void onSuccess(Bundle bundle) {
                                    args.putAll(bundle);
                                    args.putString("url", extra.url);
                                    args.putString("imageUrl", extra.imageUrl);
                                }

                                @Override
                                public void onFailure(Bundle bundle) {
                                    ContentResultSender.sendFailure(mParseProcessResult, bundle, mToken);
                                    queue.finish();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Errors are only reported with code 500 and the token; no
                                    // failure result goes through the result sender.
                                    FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
                                }
                            });
                    // Read by the next step; the image callbacks above add the loader's result,
                    // "url" and "imageUrl" to the same bundle.
                    args.putString("title-js", JSGetter.getPressPointTitleJs(mActivity.getApplicationContext(), mBundle));
                }
            }).then(new ChainCallback() {
                @Override
                public void run(final TaskChain chain, final Bundle bundle) {
                    String titleJs = bundle.getString("title-js");
                    mJSProcessor.getTitleByJs(titleJs, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                            handleTitle((String) o);
                        }

                        public void handleTitle(String title) {
                            AppLog.debug(TAG, "[doURLGrab-doing] title = " + title);
                            // Rebuilt from keys copied into the shared bundle by the first step;
                            // content_category and content_source come from the loader's success
                            // bundle, so getString returns null for either if the loader did not
                            // supply it.
                            Bundle result = new Bundle();
                            result.putString("title", TextSanitizer.sanitize(title));
                            result.putString("url", bundle.getString("url"));
                            result.putString("imageUrl", bundle.getString("imageUrl"));
                            result.putString("content_category", bundle.getString("content_category"));
                            result.putString("content_source", bundle.getString("content_source"));
                            ContentResultSender.sendSuccess(mParseProcessResult, result, mToken);
                            chain.finish();
                        }
                    });
                }
            }).catchError(new ErrorCallback() {
                // Throwables the chain passes here are only reported with code 500; nothing is
                // sent through the result sender.
                @Override public void onError(Throwable throwable, Bundle bundle) {
                    AppLog.info(TAG, "[doURLGrab-doing] Throwable = " + throwable);
                    FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
                }
            });
        }

        return isInterceptHitType;
    }

    @Override
    public boolean doJSGrab() {
        AppLog.debug(TAG, "[doJSGrab] start ");

        // Three steps share one bundle: the scripts are built first, the title step stores its
        // answer under title-content, and the point step reads that key when its script returns.
        TaskChain.create().start(new ChainCallback() {
            @Override
            public void run(final TaskChain queue, final Bundle bundle) {
                bundle.putString("title-js",
                        JSGetter.getPressPointTitleJs(mActivity.getApplicationContext(), mBundle));
                bundle.putString("point-js",
                        JSGetter.getPressPointJs(mActivity.getApplicationContext(), mBundle));
            }
        }).then(new ChainCallback() {
            @Override
            public void run(final TaskChain queue, final Bundle bundle) {
                String titleJs = bundle.getString("title-js");
                mJSProcessor.getTitleByJs(titleJs, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleTitle((String) o);
                    }

                    public void handleTitle(String title) {
                        AppLog.info(TAG, "[doJSGrab-doing] title is " + title);
                        // Does not finish the chain; the point step's callback reads this key, and
                        // if it is absent then, getString gives null and handlePointProcessResult
                        // receives a null title.
                        bundle.putString("title-content", title);
                    }
                });
            }
        }).then(new ChainCallback() {
            @Override
            public void run(final TaskChain queue, final Bundle bundle) {
                String js = bundle.getString("point-js");
                mJSProcessor.evaluateJavaScript(mActivity, js, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleContent((String) o);
                    }

                    public void handleContent(String content) {
                        AppLog.debug(TAG, "[doJSGrab-doing] content is " + content);
                        handlePointProcessResult(content, bundle.getString("title-content"));
                        // Finishing here ends the chain whether handlePointProcessResult sent
                        // success or failure.
                        queue.finish();
                    }
                });
            }
        }).catchError(new ErrorCallback() {
            @Override public void onError(Throwable throwable, Bundle bundle) {
                AppLog.info(TAG, "[doJSGrab-doing] Ceased is " + bundle);
                FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
            }
        });

        // Always true: the outcome is delivered later through the result senders or the failure
        // reporter.
        return true;
    }

    /**
     * Content is the script value as a quoted string. An empty value, or one starting with a
     * quoted null_ prefix, sends an empty failure bundle and also reports code 652 without the
     * token, using a throwable whose message is the page URL.
     */
    private void handlePointProcessResult(String content, final String title) {
        if (TextUtils.isEmpty(content) || content.startsWith("\"null_")) {
            ResultDispatcher.sendFailure(mParseProcessResult, new Bundle(), mToken);
            FailureReporter.reportWithoutToken(652, ThrowableUtils.format(new Throwable(mJSProcessor.getUrl())));
        } else {
            if (content.startsWith("\"img:")) {
                handlePointProcessImageResult(content, title);
            } else {
                handlePointProcessTextResult(content, title);
            }
        }
    }

    // Quoted result of the form "img:<image>_{<rect>}"; the rect part is optional.
    private void handlePointProcessImageResult(String content, final String title) {
        String imageUrl = null, tempImageRect = null;
        try {
            // Example: for the quoted "img:a.png_{1,2,3,4}", the last _{ marks the split. The
            // image is a.png, taken between the first colon and that separator. The rect starts
            // one past the underscore, giving {1,2,3,4} without the closing quote.
            int imageSeparatorIndex = content.lastIndexOf("_{");
            imageUrl = content.substring(content.indexOf(":") + 1,
                    imageSeparatorIndex == -1 ? content.length() - 1 : imageSeparatorIndex);
            imageSeparatorIndex = imageSeparatorIndex == -1 ? 0 : imageSeparatorIndex + 1;
            tempImageRect = content.substring(imageSeparatorIndex, content.length() - 1);
        } catch (Throwable throwable) {
            FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
        }

        if (TextUtils.isEmpty(imageUrl)) {
            ResultDispatcher.sendFailure(mParseProcessResult, new Bundle(), mToken);
            return;
        }

        final String imageRect = tempImageRect;
        // Title, page URL and parsed rect are added to the loader's own success bundle, so the
        // loader's keys pass through with them.
        ImageLoader.loadPointImage(mActivity.getApplicationContext(), imageUrl,
                new IImageLoaderAction() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        bundle.putString("url", mJSProcessor.getUrl());
                        bundle.putString("title", TextSanitizer.sanitize(title));
                        bundle.putString("imageRect", ImageRectParser.parse(imageRect).toString());
                        ContentResultSender.sendSuccess(mParseProcessResult, bundle, mToken);
                    }

                    @Override
                    public void onFailure(Bundle bundle) {
                        ContentResultSender.sendFailure(mParseProcessResult, bundle, mToken);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
                    }
                });
    }

    // Quoted result of the form <rect>_<content>_<chunk flag>; without "_" the whole result is the content.
    private void handlePointProcessTextResult(String content, String title) {
        String contentRect = null;
        String pointContent = null;
        boolean bChunk = false;

        try {
            // Example: the quoted "10,20,30,40_hello_world_true" gives the rect 10,20,30,40 (the
            // opening quote is skipped), the content hello_world between the first and last
            // underscore, and the flag true from the text before the closing quote. With a single
            // underscore, first and last index match, so substring throws. The error is reported
            // and the null content leads to failure.
            if (content.contains("_")) {
                contentRect = content.substring(1, content.indexOf("_"));
                int chunkIndex = content.lastIndexOf("_");
                pointContent = content.substring(content.indexOf("_") + 1, chunkIndex);
                // parseBoolean yields true only for the text true in any case; anything else,
                // including an empty flag, means no chunk.
                bChunk = Boolean.parseBoolean(content.substring(chunkIndex + 1, content.length() - 1));
            } else {
                // Without an underscore the content keeps its surrounding quotes, and the rect
                // stays null, so content_rect is sent empty.
                pointContent = content;
            }
        } catch (Throwable throwable) {
            FailureReporter.report(500, ThrowableUtils.format(throwable), mToken);
        }

        if (TextUtils.isEmpty(pointContent)) {
            ResultDispatcher.sendFailure(mParseProcessResult, new Bundle(), mToken);
            return;
        }

        Bundle result = new Bundle();
        result.putString("url", mJSProcessor.getUrl());
        result.putString("title", TextSanitizer.sanitize(title));
        result.putString("content",
                TextSanitizer.sanitizeContent(pointContent.replace("\\\"", ""), false));
        result.putString("content_rect", contentRect == null ? "" : contentRect.replace("\\", ""));
        // chunk_content carries the raw, unsanitised middle part only when the flag is true;
        // otherwise it is empty.
        result.putString("chunk_content", bChunk ? pointContent : "");
        result.putString("content_category", "text-js");
        result.putString("content_source", "text_web");
        ResultDispatcher.sendSuccess(mParseProcessResult, result, mToken);
    }

    /**
     * Snapshot of the long-press hit test: the hit type, its extra string (the image or link URL
     * for those types) and the page URL.
     */
    private static class WebViewExtra {
        private String imageUrl;
        private String url;
        private int hitType;

        @Override
        public String toString() {
            return "WebViewExtra{" +
                    "mImageUrl='" + imageUrl + '\'' +
                    ", mUrl='" + url + '\'' +
                    ", mHitType=" + hitType +
                    '}';
        }

        public static WebViewExtra fromView(View view) {
            WebViewExtra extra = new WebViewExtra();
            // A plain WebView is read directly; any other view is read by reflection through
            // methods of the same names. If reflection throws, fields not yet assigned keep their
            // defaults. A hit type of 0 equals HitTestResult.UNKNOWN_TYPE, which doURLGrab does
            // not intercept.
            if (view instanceof WebView) {
                WebView webView = (WebView) view;
                WebView.HitTestResult ret = webView.getHitTestResult();
                extra.hitType = ret.getType();
                extra.imageUrl = ret.getExtra();
                extra.url = webView.getUrl();

            } else {
                try {
                    Object ret = ReflectionUtils.invoke(view, "getHitTestResult");
                    extra.hitType = (int) ReflectionUtils.invoke(ret, "getType");
                    extra.imageUrl = String.valueOf(ReflectionUtils.invoke(ret, "getExtra"));
                    extra.url = String.valueOf(ReflectionUtils.invoke(view, "getUrl"));
                } catch (Throwable throwable) {
                    AppLog.info(TAG, "[getWebViewExtra] throwable is " + throwable);
                }
            }
            AppLog.debug(TAG, "[getWebViewExtra] webViewExtra is " + extra);
            return extra;
        }

        /**
         * Matches by substring anywhere in the URL, so a listed host inside a query string also
         * counts; empty or null URLs are never intercepted.
         */
        public boolean handleInterceptUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (url.contains("alpha.vendor.example") || url.contains("beta.vendor.example")
                    || url.contains("gamma.vendor.example")) {
                AppLog.warn(TAG, "[handleInterceptUrl] Js cannot return text result for " +
                        "domain");
                return true;
            }
            return false;
        }

        public String handleSpecialAppUrl(View view, Object extra) {
            if (extra == null) {
                return null;
            }
            try {
                String packageName = view.getContext().getPackageName();
                if ("com.ss.android.article.news".equalsIgnoreCase(packageName)
                        && extra instanceof String) {
                    return URLDecoder.decode(((String) extra).substring(((String) extra).indexOf("http")), "utf-8");
                }
            } catch (Throwable throwable) {
                AppLog.info(TAG, "handleSpecialAppUrl, Exception = " + throwable);
            }
            return null;
        }
    }

}
