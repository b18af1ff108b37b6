/*
 * Receives events that Notifications delivers on its own pool threads, not on the caller's thread.
 */
package com.prinerel.pegasus.common.event;

/**
 * 异步事件监听器，在通知线程池中被调用
 */
public interface AsyncNotifyListener {

    void notify(Event event);
}
