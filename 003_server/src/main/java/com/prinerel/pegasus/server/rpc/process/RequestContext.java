/*
 * Per-request record of the caller IP plus the task future and worker thread, which are filled in
 * later and may be read from another thread.
 */
package com.prinerel.pegasus.server.rpc.process;

import java.util.concurrent.Future;

/**
 * 请求处理上下文: 来源IP、处理任务与处理线程，用于超时检查
 */
public class RequestContext {

    private final String remoteIp;

    /**
     * Volatile, so a value set by one thread is visible to a thread that checks it.
     */
    private volatile Future<?> future;

    private volatile Thread thread;

    public RequestContext(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public Future<?> getFuture() {
        return future;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
