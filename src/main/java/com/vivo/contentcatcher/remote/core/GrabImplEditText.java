/*
 * Grabs the content of an edit view that is found by hash code inside the target decor view. If
 * the view's class names include the notes LinedEditText, it reflectively calls
 * getContentInView(x, y) and getCurrentRect. Otherwise it falls back to the view's basic text.
 * Content starting with "IMAGE:" becomes a file URI that is loaded through ApiImageLoader, and any
 * other content goes back as text with its rect through EditorCallbacks. The hasNoteContent field
 * is written by getNoteContentInView and read right after it by grabEditTextContent, so those
 * calls must stay in that order.
 */
package com.vivo.contentcatcher.remote.core;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.vivo.contentcatcher.capture.AbstractGrabDecorView;
import com.vivo.contentcatcher.capture.ApiImageLoader;
import com.vivo.contentcatcher.capture.LogUtils;
import com.vivo.contentcatcher.capture.EditorCallbacks;
import com.vivo.contentcatcher.capture.FailureDispatcher;
import com.vivo.contentcatcher.capture.IParseProcessResult;
import com.vivo.contentcatcher.capture.ImageCallbackDispatcher;
import com.vivo.contentcatcher.capture.NodeTextHolder;
import com.vivo.contentcatcher.capture.ParseResultDispatcher;
import com.vivo.contentcatcher.capture.RectJsonHelper;
import com.vivo.contentcatcher.capture.ReflectUtils;
import com.vivo.contentcatcher.capture.ResultBundles;
import com.vivo.contentcatcher.capture.StringUtils;
import com.vivo.contentcatcher.capture.TextDumper;
import com.vivo.contentcatcher.capture.ViewRectHelper;
import com.vivo.contentcatcher.capture.ViewUtils;
import com.vivo.contentcatcher.remote.core.base.IImageLoaderAction;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class GrabImplEditText extends AbstractGrabDecorView {
    private static final String TAG = "GrabImplEditText";
    /**
     * The same failure reason is used on every editor path; the second argument ("editText_empty",
     * "editText_image") tells the cases apart.
     */
    private static final String EDITOR_CAN_NOT_INTERCEPT = "failure_not_intercept";

    /**
     * Set to true only after the reflective call returns, and to false on an exception. The
     * class-check early return leaves it unchanged; it starts as false.
     */
    private boolean hasNoteContent = false;

    public GrabImplEditText(WeakReference<Activity> ref, int token) {
        super(ref, token);
    }

    private String getNoteContentInView(final View editTextView, int x, int y) {
        String noteContent = null;
        try {
            String linedEditTextName = "com.android.notes.widget.LinedEditText";
            String className = ViewUtils.getViewClassNames(editTextView).toString();
            // A substring match on the string form of the view's class names, so any name
            // containing the LinedEditText class name passes.
            if (!(className.contains(linedEditTextName))) {
                LogUtils.warn(TAG, "[getContentInView] class is not belong to linedEditText.");
                return noteContent;
            }
            Class<?>[] parameterTypes = {int.class, int.class};
            // The result is cast to String. A null return still sets hasNoteContent, which makes
            // the caller report "editText_empty".
            noteContent = (String) ReflectUtils.invokeMethod(editTextView, "getContentInView",
                    parameterTypes, x, y);
            hasNoteContent = true;
            LogUtils.remoteError(TAG, "[getContentInView] noteContent:" + noteContent);
        } catch (Exception e) {
            LogUtils.error(TAG, "[getContentInView] Exception :" + e);
            hasNoteContent = false;
            String errorMsg = StringUtils.stackTraceToString(e);
            // Dispatched with code 603 and the full stack trace; the method then returns null.
            ParseResultDispatcher.dispatchErrorMessage(603, errorMsg);
        }
        return noteContent;
    }

    private Rect getNodeRect(View view) {
        Rect rect = null;
        try {
            String linedEditTextName = "com.android.notes.widget.LinedEditText";
            String className = ViewUtils.getViewClassNames(view).toString();
            if (!(className.contains(linedEditTextName))) {
                LogUtils.warn(TAG, "[getCurrentRect] class is not belong to linedEditText.");
                return rect;
            }
            rect = (Rect) ReflectUtils.invokeNoArg(view, "getCurrentRect");
            LogUtils.remoteError(TAG, "[getCurrentRect] nodeRect:" + rect);
        } catch (Exception e) {
            LogUtils.error(TAG, "[getCurrentRect] Exception :" + e);
            // On failure the method returns null and dispatches code 604. Callers then fall back
            // to the view's screen rect or leave imageRect null.
            ParseResultDispatcher.dispatchError(604);
        }
        return rect;
    }

    /**
     * grab EditText contents.
     *
     * @param view        decor view.
     * @param jsonResults passed message.
     */
    private void grabEditTextContent(View view, Bundle jsonResults) {
        View editTextView;
        int[] viewHashCodes = jsonResults.getIntArray("viewHashCodes");
        // Only the first hash code is used. A missing "viewHashCodes" array throws a
        // NullPointerException here.
        editTextView = ViewUtils.findViewByHashCode(Objects.requireNonNull(viewHashCodes)[0], view);
        IParseProcessResult editParseCallback = IParseProcessResult.ParseProcessResultStub.asInterface(jsonResults.getBinder("IParseProcessResult"));
        int pointX = jsonResults.getInt("pointX");
        int pointY = jsonResults.getInt("pointY");
        String content = getNoteContentInView(editTextView, pointX, pointY);
        LogUtils.debug(TAG, "pointX=" + pointX + ",pointY=" + pointY + ",content=" + content);

        // Checked before the content is tested, so a non-notes view, for which content is null,
        // still reaches the fallback and is not reported as empty.
        if (!hasNoteContent) {
            // Not a notes editor: fall back to the view's basic text.
            NodeTextHolder nodeTextHolder = new NodeTextHolder();
            TextDumper.dumpBasicText(editTextView, nodeTextHolder);
            jsonResults.putString("content", nodeTextHolder.getText());
            jsonResults.putString("content_rect",
                    RectJsonHelper.toJson(ViewRectHelper.safeGetScreenRect(editTextView)));
            jsonResults.putString("content_source", nodeTextHolder.getLabel());
            EditorCallbacks.notifySuccess(editParseCallback, jsonResults, token);
            return;
        }
        // A notes editor that returned null or "" is reported as an empty-edit failure, and no
        // callback result is sent.
        if (TextUtils.isEmpty(content)) {
            FailureDispatcher.dispatchEditFailure(EDITOR_CAN_NOT_INTERCEPT, "editText_empty");
            return;
        }
        processEditTextContent(editTextView, content, jsonResults);
    }

    /**
     * Process the content, distinguish between text and pictures.
     */
    private void processEditTextContent(final View editTextView, String content, final Bundle jsonResults) {
        IParseProcessResult editParseCallback = IParseProcessResult.ParseProcessResultStub.asInterface(jsonResults.getBinder("IParseProcessResult"));
        // replaceAll takes a regex, but this pattern has no metacharacters, so every marker is
        // removed literally. For example, "__RECORD__hi" becomes "hi", and a content made only of
        // markers becomes "" and fails below.
        if (content.contains("__RECORD__")) {
            content = content.replaceAll("__RECORD__", "");
        }
        if (TextUtils.isEmpty(content)) {
            FailureDispatcher.dispatchEditFailure(EDITOR_CAN_NOT_INTERCEPT, "editText_empty");
            return;
        }

        // The rect is fetched before the branch and kept final so that the anonymous image
        // callback can capture it.
        final Rect nodeRect = getNodeRect(editTextView);
        if (content.startsWith("IMAGE:")) {
            String filePath = content.replace("IMAGE:", "file://");
            // activityRef is a WeakReference, so get() may return null once the activity has been
            // collected; the value is passed on as is.
            ApiImageLoader.request(activityRef.get(), filePath, new IImageLoaderAction() {
                @Override
                public void onSuccess(Bundle bundle) {
                    // The rect goes out in Rect.toString form here, unlike the JSON form that the
                    // text branch puts in content_rect.
                    bundle.putString("imageRect", nodeRect != null
                            ? nodeRect.toString() : null);
                    ImageCallbackDispatcher.dispatchSuccess(editParseCallback, bundle, token);
                }

                @Override
                public void onFailure(Bundle bundle) {
                    // The loader's failure bundle is tagged with the editor reason before it is
                    // dispatched with the token.
                    ResultBundles.fillFailure(bundle, EDITOR_CAN_NOT_INTERCEPT, "editText_image");
                    ImageCallbackDispatcher.dispatchFailure(editParseCallback, bundle, token);
                }

                @Override
                public void onError(Throwable e) {
                    String errMsg = StringUtils.stackTraceToString(e);
                    // The error path does not use the callback or the token; it reports through
                    // FailureDispatcher with the stack trace.
                    FailureDispatcher.dispatchImageFailure("failure_code_error",
                            "code_exception", errMsg);
                }
            });
        } else {
            jsonResults.putString("content", content);
            jsonResults.putString("content_source",
                    "text_editor_get_content_in_view");
            // Prefers the notes editor's own rect and otherwise uses the view's screen rect.
            jsonResults.putString("content_rect", nodeRect != null
                    ? RectJsonHelper.toJson(nodeRect) : RectJsonHelper.toJson(ViewRectHelper.safeGetScreenRect(editTextView)));
            EditorCallbacks.notifySuccess(editParseCallback, jsonResults, token);
        }
    }

    /**
     * Start fetching.
     *
     * @param jsonResults passed parameters.
     * @throws ClassNotFoundException Exception
     * @throws IllegalAccessException Exception
     * @throws NoSuchFieldException   Exception
     */
    @Override
    public void doGrab(Bundle jsonResults) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        // Resolves the decor view named in the bundle, then hands the same bundle on, and it is
        // filled with results.
        View decorView = getTargetDecorView(jsonResults);
        LogUtils.debug(TAG, "[doGrab] get decor view is " + decorView);
        grabEditTextContent(decorView, jsonResults);
    }
}
