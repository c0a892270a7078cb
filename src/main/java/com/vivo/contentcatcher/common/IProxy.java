package com.vivo.contentcatcher.common;

/** 多态统一接口 */
public interface IProxy {
    /** 代理多态化的接口调用的方法 */
    void processRepresentedClass();

    /** 代理父类的名称 */
    String getRepresentedClassName();
}
