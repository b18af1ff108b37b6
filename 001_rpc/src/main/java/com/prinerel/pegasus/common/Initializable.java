/*
 * Declares an init step that Bootstrap's container runs when a component is registered.
 */
package com.prinerel.pegasus.common;

/**
 * 可初始化组件，注册到容器时初始化
 */
public interface Initializable {

    void init() throws Exception;
}
