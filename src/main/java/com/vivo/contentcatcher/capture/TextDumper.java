/*
 * Extracts a View's text into a NodeTextHolder by trying sources in a fixed order, usually moving
 * on only while StringUtils.isBlank reports the holder's text as blank. Each successful source
 * writes both the text and a label naming where it came from, such as text_view or
 * text_reflect_m_text. dumpBasicText (TextView text, then hint, then accessibility text) is the
 * base of every public entry point; dumpTextWithDefaults adds content description, dumpAllText
 * further adds reflective getText, the mText field and declared String fields, and dumpTextFull
 * adds steps that act only for specific view class names.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.lang.reflect.Field;

public class TextDumper
{
    /**
     * Accessibility text is consulted only when enabled and when the TextView step left the holder
     * blank, which includes every view that is not a TextView; currentActivity affects only that
     * step.
     */
    public static void dumpText(View view, NodeTextHolder textCollector, ComponentName currentActivity, boolean dumpEnableA11y)
    {
        dumpTextView(view, textCollector);
        if (dumpEnableA11y && StringUtils.isBlank(textCollector.getText()))
        {
            dumpAccessibilityText(view, textCollector, currentActivity);
        }
    }

    public static void dumpTextFull(View view, NodeTextHolder textCollector)
    {
        // dumpWbText and dumpTimeLineText each return early unless the view's class name matches
        // their own names, and those names differ, so at most one of them changes the holder.
        dumpBasicText(view, textCollector);
        String text = textCollector.getText();
        if (StringUtils.isBlank(text))
        {
            dumpWbText(view, textCollector);
        }
        if (StringUtils.isBlank(text))
        {
            dumpTimeLineText(view, textCollector);
        }

    }

    public static void dumpAllText(View view, NodeTextHolder textCollector)
    {
        dumpBasicText(view, textCollector);
        if (StringUtils.isBlank(textCollector.getText()))
        {
            dumpContentDescription(view, textCollector);
        }

        if (StringUtils.isBlank(textCollector.getText()))
        {
            dumpReflectGetText(view, textCollector);
        }

        if (StringUtils.isBlank(textCollector.getText()))
        {
            dumpReflectMText(view, textCollector);
        }

        if (StringUtils.isBlank(textCollector.getText()))
        {
            dumpDeclaredStringFields(view, textCollector);
        }

    }

    public static void dumpTextWithDefaults(View view, NodeTextHolder textCollector)
    {
        dumpBasicText(view, textCollector);
        if (StringUtils.isBlank(textCollector.getText()))
        {
            dumpContentDescription(view, textCollector);
        }
    }

    /**
     * Passes a null activity, so the per-activity branch in dumpAccessibilityText never applies
     * here.
     */
    public static void dumpBasicText(View view, NodeTextHolder textCollector)
    {
        dumpText(view, textCollector, null, true);
    }

    public static void dumpContentDescription(View view, NodeTextHolder textCollector)
    {
        CharSequence description = view.getContentDescription();
        if (!StringUtils.isBlank(description))
        {
            textCollector.setText(description);
            textCollector.setLabel("text_description");
            return;
        }
        // A null holder from getFieldOptional, or a value that is not a CharSequence (null
        // included), moves the search on to the accessibility node.
        ValueHolder reflectValue = ReflectUtils.getFieldOptional(view, "mContentDescription", CharSequence.class);
        if (reflectValue != null && (reflectValue.getValue() instanceof CharSequence))
        {
            textCollector.setText((CharSequence) reflectValue.getValue());
            textCollector.setLabel("text_reflect");
            return;
        }
        // createAccessibilityNodeInfo builds a fresh node from the view's current state; only a
        // non-blank description from it is used.
        AccessibilityNodeInfo aInfo = view.createAccessibilityNodeInfo();
        if (aInfo != null)
        {
            description = aInfo.getContentDescription();
            if (!StringUtils.isBlank(description))
            {
                textCollector.setText(description);
                textCollector.setLabel("text_accessibility_node_info_description");
            }
        }
    }

    /**
     * 遍历view自身声明的所有String字段，取其值
     */
    private static void dumpDeclaredStringFields(View view, NodeTextHolder textCollector) {
        try{
            // getDeclaredFields covers only fields declared on the runtime class itself, static
            // ones included, not those of superclasses.
            Field[] fields = view.getClass().getDeclaredFields();
            for(Field field:fields){
                field.setAccessible(true);
                if(field.getType() != String.class){
                    continue;
                }
                CharSequence value = (CharSequence) field.get(view);
                // Every String field is written in turn, so the holder keeps the last one in
                // getDeclaredFields order, which the JDK leaves unspecified; that value may be
                // null.
                textCollector.setText(value);
                textCollector.setLabel("text_reflect_declared_field");
            }
        }catch (Throwable e){
            LogUtils.error("TextDumper", " [dumpGarbleTextField],the error is "+e.getMessage());
        }
    }
    private static void dumpReflectMText(View view, NodeTextHolder textCollector){
        try
        {
            Class<?> classType = view.getClass();
            // A missing mText field, a failed read or a value that is not a CharSequence all end
            // in the catch and leave the holder as it was.
            Field mTextField = ReflectUtils.getCachedField(classType, "mText");
            Object object = mTextField.get(view);
            if (!StringUtils.isBlank((CharSequence) object))
            {
                textCollector.setText((CharSequence) object);
                textCollector.setLabel("text_reflect_m_text");
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error("TextDumper", " [dumpGetTextField] Throwable" + throwable.getMessage());
        }
    }

    private static void dumpReflectGetText(View view, NodeTextHolder textCollector) {
        try
        {
            // Any view with a no-argument getText is handled, not only TextView; results that are
            // not a CharSequence are ignored.
            Object result = ReflectUtils.invokeNoArg(view, "getText");
            if (result instanceof CharSequence)
            {
                textCollector.setText((CharSequence) result);
                textCollector.setLabel("text_reflect_get_text");
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error("TextDumper", "[dumpGetTextMethod]", throwable);
        }
    }

    private static void dumpAccessibilityText(View view, NodeTextHolder textCollector, ComponentName currentActivity)
    {
        try
        {
            // For one specific activity of one package, the mText field is read instead of
            // accessibility text, and the method returns whether or not that found anything.
            if (currentActivity != null && "tv.danmaku.bili".equals(currentActivity.getPackageName())
                    && "com.bilibili.video.videodetail.VideoDetailsActivity".equals(currentActivity.getClassName()))
            {
                dumpReflectMText(view, textCollector);
                return;
            }
            AccessibilityNodeInfo aInfo = view.createAccessibilityNodeInfo();
            if (aInfo != null)
            {
                CharSequence text = aInfo.getText();
                if (!StringUtils.isBlank(text))
                {
                    textCollector.setText(text);
                    textCollector.setLabel("text_accessibility_node_info_text");
                }
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error("TextDumper", "[dumpGetTextAccessibility]", throwable);
        }
    }

    private static void dumpTextView(View view, NodeTextHolder textCollector)
    {
        CharSequence text = null;
        CharSequence hint = null;
        // Views that are not TextViews leave both text and hint null, so neither branch writes
        // anything.
        if (view instanceof TextView)
        {
            TextView tv = (TextView) view;
            text = tv.getText();
            hint = tv.getHint();
        }
        if (!StringUtils.isBlank(text))
        {
            textCollector.setText(text);
            textCollector.setLabel("text_view");
        }
        else if (!StringUtils.isBlank(hint))
        {
            // The hint is used only when the real text is blank, and it gets its own label.
            textCollector.setText(hint);
            textCollector.setLabel("text_view_hint");
        }
    }


    private static void dumpWbText(View view, NodeTextHolder textCollector)
    {
        try
        {
            String simpleName = view.getClass().getSimpleName();

            // 仅处理这两种控件，从其父类的Layout字段取文本
            if (!"MaxLinedLayoutTextView".equals(simpleName) && !"MBlogDetailTextView".equals(simpleName))
            {
                return;
            }

            // Only the direct superclass is searched, and the first field whose declared type is
            // exactly Layout is used; fields typed as a subclass of Layout do not match.
            Class<?> superclass = view.getClass().getSuperclass();
            if (superclass == null)
            {
                return;
            }

            Field[] classFields = superclass.getDeclaredFields();
            for (Field classField : classFields)
            {
                if (classField.getType() == Layout.class)
                {
                    classField.setAccessible(true);
                    Object object = classField.get(view);
                    // getText is called reflectively on that Layout, and the first Layout field
                    // ends the search whatever text it yields.
                    textCollector.setText((CharSequence) ReflectUtils.invokeNoArg(object, "getText"));
                    textCollector.setLabel("text_reflect_get_text");
                    return;
                }
            }
        }
        catch (Throwable throwable)
        {
            LogUtils.error("TextDumper", "[dumpWbText] exception=" + throwable);
        }


    }


    private static void dumpTimeLineText(View view, NodeTextHolder textCollector)
    {
        try
        {
            String viewClsName = view.getClass().getName();
            // TextUtils.equals compares the full class name and accepts nulls; on a match the text
            // comes from the content description sources.
            if (!TextUtils.equals("com.tencent.mm.plugin.sns.ui.widget.SnsPostDescPreloadTextView", viewClsName))
            {
                return;
            }

            dumpContentDescription(view, textCollector);
        }
        catch (Throwable throwable)
        {
            LogUtils.error("TextDumper", "[dumpTimeLineText] exception=" + throwable);
        }
    }
}
