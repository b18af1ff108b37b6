/*
 * Declares a destroy step for components; it may throw any Exception.
 */
package com.prinerel.pegasus.common;

/**
 * 可销毁组件
 */
public interface Disposable {

    void destroy() throws Exception;
}
