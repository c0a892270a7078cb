/*
 * Immutable box for one value of type T; the value itself may be null.
 */
package com.vivo.contentcatcher.capture;

/**
 * 反射读取结果的持有者:ReflectUtils.getFieldOptional 的返回值
 */
public class ValueHolder<T> {
    private final T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
