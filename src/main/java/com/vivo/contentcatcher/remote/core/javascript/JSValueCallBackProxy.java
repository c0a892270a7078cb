/*
 * Lets a plain ValueCallback<String> serve as a dynamic proxy for a callback interface from
 * another class loader. Calls named onReceiveValue, in any letter case and with at least one
 * argument, forward the first argument as a string. Every other call does nothing and returns
 * null.
 */
package com.vivo.contentcatcher.remote.core.javascript;

import android.webkit.ValueCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class JSValueCallBackProxy implements InvocationHandler {
    private static final String METHOD_ON_RECEIVE_VALUE = "onReceiveValue";
    private final ValueCallback<String> mCallBack;

    public JSValueCallBackProxy(ValueCallback<String> callback) {
        mCallBack = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (METHOD_ON_RECEIVE_VALUE.equalsIgnoreCase(method.getName()) && args.length > 0) {
            // String.valueOf turns a null result into the text "null" instead of passing null on.
            String result = String.valueOf(args[0]);
            mCallBack.onReceiveValue(result);
        }
        return  null;
    }
}
