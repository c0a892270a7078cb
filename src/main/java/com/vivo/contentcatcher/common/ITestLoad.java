/*
 * Single-method contract: test() returns a boolean result chosen by each implementation.
 */
package com.vivo.contentcatcher.common;

public interface ITestLoad {

    boolean test();
}
