/*
 * Result handle for a future-style call; get blocks until a result, a failure or the timeout.
 */
package com.prinerel.pegasus.client.rpc.async;

/**
 * future调用方式的调用结果
 */
public interface ServiceFuture {

    /**
     * 在调用超时时间内等待结果
     */
    Object get() throws InterruptedException;

    Object get(long timeoutMillis) throws InterruptedException;
}
