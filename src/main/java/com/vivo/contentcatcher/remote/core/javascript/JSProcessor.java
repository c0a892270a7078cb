/*
 * Runs scripts, reads the title, URL and scale, and saves web archives on a weakly held web view.
 * That view may be an android.webkit.WebView or another view class with methods of the same names.
 * Each operation uses the WebView API directly when it can, and otherwise looks the method up by
 * name through reflection on the view's runtime class. For reflective calls, the callback is
 * wrapped in a dynamic proxy built with JSValueCallBackProxy in the view class's loader, so the
 * view receives its own callback type. The constructor turns JavaScript on before any evaluate
 * call.
 */
package com.vivo.contentcatcher.remote.core.javascript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.vivo.contentcatcher.capture.BrowserChecker;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.ReflectUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class JSProcessor {

    private static final String TAG = "JSProcessEngine";


    /**
     * Every method reads the view again through get(), so a collected view shows up as null.
     */
    private WeakReference<View> mWebViewRef;
    /**
     * The view's runtime class, captured at construction. Its methods and class loader drive the
     * lookups in evaluateByReflect, saveWebByReflect and evaluateToIFrame.
     */
    private Class<?> mWebViewClass;

    @SuppressLint("SetJavaScriptEnabled")
    public JSProcessor(View webView) {
        mWebViewRef = new WeakReference<>(webView);
        mWebViewClass = webView.getClass();
        openJSEvaluate(true);
    }

    /**
     * Scans public methods for the first evaluateJavascript with two parameters whose first
     * accepts a String. It calls that method with the script and a proxy implementing the second
     * parameter's type. If the view is gone or no method matches, nothing is called and this
     * method never invokes the callback.
     */
    private void evaluateByReflect(Class paramClass, String script, ValueCallback<String> valueCallback) throws IllegalAccessException, InvocationTargetException {
        View view = mWebViewRef.get();
        if (view != null) {
            for (Method method : paramClass.getMethods()) {
                Class[] parameterTypes = method.getParameterTypes();
                // Proxy.newProxyInstance needs the loader to define the proxy class. A class whose
                // getClassLoader returns null therefore skips every method.
                if (mWebViewClass.getClassLoader() != null && "evaluateJavascript".equals(method.getName()) && parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(String.class)) {
                    method.invoke(view, new Object[]{script, Proxy.newProxyInstance(mWebViewClass.getClassLoader(), new Class[]{parameterTypes[1]}, new JSValueCallBackProxy(valueCallback))});
                    return;
                }
            }
        }
    }

    /**
     * Calls getExtension on the view, getWebViewEx on the result, then
     * evaluateCrossDomainAccessJavascript(String, ValueCallback) with the unwrapped callback. It
     * returns false only when one of these steps throws, which lets the caller fall back to
     * startEvaluate. A collected view gives true.
     */
    private boolean evaluateToIFrame(Class<?> cls, String script, ValueCallback<String> valueCallback) {
        LogUtils.debug(TAG, "[evaluateToIFrame] start");
        View view = mWebViewRef.get();
        if (view != null) {
            try {
                Object extension = cls.getMethod("getExtension", new Class[0]).invoke(view, new Object[0]);
                Object webViewEx = extension.getClass().getMethod("getWebViewEx", new Class[0]).invoke(extension, new Object[0]);
                LogUtils.debug(TAG, "[evaluateToIFrame] iExtension=" + extension + ",webViewEx=" + webViewEx);
                webViewEx.getClass().getMethod("evaluateCrossDomainAccessJavascript", new Class[]{String.class, ValueCallback.class}).invoke(webViewEx, new Object[]{script, valueCallback});
                return true;
            } catch (Throwable th) {
                LogUtils.error(TAG, "[evaluateToIFrame] Throwable " + th);
                return false;
            }
        }
        return true;
    }


    /**
     * A real WebView is set directly. Otherwise getSettings is called by reflection and
     * setJavaScriptEnabled(boolean) is tried; openJSEvaluate(boolean) is tried on the same
     * settings object only if that throws. Failures are logged, not rethrown.
     */
    private void openJSEvaluate(boolean enabled) {
        View view = mWebViewRef.get();
        LogUtils.debug(TAG, "openJSEvaluate, webView is " + view);
        if (view instanceof WebView) {
            ((WebView) view).getSettings().setJavaScriptEnabled(enabled);
            return;
        }
        try {
            Object settings = ReflectUtils.invokeNoArg(view, "getSettings");
            boolean isEnabled = false;
            try {
                ReflectUtils.invokeMethod(settings, "setJavaScriptEnabled", new Class[]{Boolean.TYPE}, Boolean.valueOf(enabled));
                isEnabled = true;
            } catch (Throwable th) {
                LogUtils.error(TAG, "[openJSEvaluate] setJavaScriptEnabled " + th.toString());
            }
            if (!isEnabled) {
                ReflectUtils.invokeMethod(settings, "openJSEvaluate", new Class[]{Boolean.TYPE}, Boolean.valueOf(enabled));
            }
        } catch (Throwable th) {
            LogUtils.error(TAG, "[openJSEvaluate] Throwable " + th.toString());
        }
    }

    /**
     * Works like evaluateByReflect, but for saveWebArchive(String, boolean, callback), always
     * passing false as the second argument. It returns true once the method is invoked, and false
     * if the view is gone or no method matches.
     */
    private boolean saveWebByReflect(Class cls, String path, ValueCallback<String> valueCallback) throws IllegalAccessException, InvocationTargetException {
        View view = mWebViewRef.get();
        if (view == null) {
            return false;
        }
        for (Method method : cls.getMethods()) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (mWebViewClass.getClassLoader() != null && "saveWebArchive".equals(method.getName()) && parameterTypes.length == 3 && parameterTypes[0].isAssignableFrom(String.class) && parameterTypes[1].isAssignableFrom(Boolean.TYPE)) {
                method.invoke(view, new Object[]{path, false, Proxy.newProxyInstance(mWebViewClass.getClassLoader(), new Class[]{parameterTypes[2]}, new JSValueCallBackProxy(valueCallback))});
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the WebView-type and scale declarations in front of the script, then runs it directly
     * or by reflection. Reflection errors are logged, and the callback is not called.
     */
    private void startEvaluate(String script, ValueCallback<String> valueCallback, View view, String scaleJs, String webViewTypeJs) {
        LogUtils.debug(TAG, "[startEvaluate] start");
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript(webViewTypeJs + scaleJs + script, valueCallback);
            return;
        }
        try {
            evaluateByReflect(mWebViewClass, webViewTypeJs + scaleJs + script, valueCallback);
        } catch (Throwable th) {
            LogUtils.error(TAG, "[startEvaluate] Throwable is " + th.toString());
        }
    }

    /**
     * Example: on a WebView at scale 2.0, the script runs after "var isAndroidWebview=true;var
     * currentScale=2.0;". In a browser app, as judged by BrowserChecker, the cross-domain path is
     * tried first, and startEvaluate runs only if it returns false. If anything here throws, the
     * callback receives null.
     */
    public void evaluateJavaScript(Context context, String script, ValueCallback<String> valueCallback) {
        View view = mWebViewRef.get();
        try {
            float scale = getScale();
            String scaleJs = "var currentScale=" + scale + ";";
            String webViewTypeJs = "var isAndroidWebview=" + (view instanceof WebView) + ";";
            LogUtils.debug(TAG, "[evaluateJavaScript] currentScale=" + scale + ",isAndroidWebView=" + webViewTypeJs);
            if (BrowserChecker.isBrowserApp(context)) {
                if (!evaluateToIFrame(mWebViewClass, webViewTypeJs + scaleJs + script, valueCallback)) {
                    startEvaluate(script, valueCallback, view, scaleJs, webViewTypeJs);
                }
            } else {
                startEvaluate(script, valueCallback, view, scaleJs, webViewTypeJs);
            }
        } catch (Throwable th) {
            LogUtils.error(TAG, "[evaluateJavaScript] Throwable " + th.toString());
            valueCallback.onReceiveValue(null);
        }
    }


    /**
     * A WebView's scale is returned as it is. For other views, the reflective result is turned
     * into text, parsed and rounded to a whole number, so 1.6 becomes 2.0. Any Exception on that
     * path yields 0.0.
     */
    public float getScale() {
        View view = mWebViewRef.get();
        if (view instanceof WebView) {
            return ((WebView) view).getScale();
        }
        try {
            return Math.round(Float.parseFloat(String.valueOf(ReflectUtils.invokeNoArg(view, "getScale"))));
        } catch (Exception e) {
            LogUtils.error(TAG, "[getScale] error " + e.toString());
            return 0.0f;
        }
    }

    /**
     * getTTSContentByJs, getTitleByJs and getWholePageByJs run the script as given. They add none
     * of the scale and type declarations that evaluateJavaScript adds.
     */
    public void getTTSContentByJs(String script, ValueCallback<String> valueCallback) {
        View view = mWebViewRef.get();
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript(script, valueCallback);
            return;
        }
        try {
            evaluateByReflect(mWebViewClass, script, valueCallback);
        } catch (Throwable th) {
            LogUtils.error(TAG, "[getTTSContentByJs] " + th.toString());
        }
    }

    /**
     * For non-WebView views, the reflective result passes through String.valueOf, so a null title
     * becomes the text "null". Null is returned only when reflection throws.
     */
    public String getTitle() {
        View view = mWebViewRef.get();
        if (view instanceof WebView) {
            return ((WebView) view).getTitle();
        }
        try {
            return String.valueOf(ReflectUtils.invokeNoArg(view, "getTitle"));
        } catch (Throwable th) {
            LogUtils.error(TAG, "[getTitle] Throwable is " + th.toString());
            return null;
        }
    }


    public void getTitleByJs(String script, ValueCallback<String> valueCallback) {
        View view = mWebViewRef.get();
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript(script, valueCallback);
            return;
        }
        try {
            evaluateByReflect(mWebViewClass, script, valueCallback);
        } catch (Throwable th) {
            LogUtils.error(TAG, "[getTitleByJs] " + th.toString());
        }
    }

    /**
     * Returns "" on any Throwable. As in getTitle, a null reflective result becomes the text
     * "null".
     */
    public String getUrl() {
        try {
            View view = mWebViewRef.get();
            if (view instanceof WebView) {
                return ((WebView) view).getUrl();
            }
            return String.valueOf(ReflectUtils.invokeNoArg(view, "getUrl"));
        } catch (Throwable th) {
            LogUtils.error(TAG, "[getUrl] Throwable is " + th.toString());
            return "";
        }
    }



    public void getWholePageByJs(String script, ValueCallback<String> valueCallback) {
        View view = mWebViewRef.get();
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript(script, valueCallback);
            return;
        }
        try {
            evaluateByReflect(mWebViewClass, script, valueCallback);
        } catch (Throwable th) {
            LogUtils.error(TAG, "[getWholePageByJs] " + th.toString());
        }
    }

    /**
     * Returns false when an exception is thrown, or when the reflective path finds no view or no
     * saveWebArchive method to call.
     */
    public boolean saveWeb(String path, ValueCallback<String> valueCallback) {
        // True means the save was started. Its completion is reported only through the callback.
        boolean isStarted;
        View view = mWebViewRef.get();
        try {
            if (view instanceof WebView) {
                ((WebView) view).saveWebArchive(path, false, valueCallback);
                isStarted = true;
            } else {
                isStarted = saveWebByReflect(mWebViewClass, path, valueCallback);
            }
        } catch (Throwable th) {
            LogUtils.warn(TAG, "[saveWeb] throwable is " + th.toString());
            isStarted = false;
        }
        return isStarted;
    }
}
