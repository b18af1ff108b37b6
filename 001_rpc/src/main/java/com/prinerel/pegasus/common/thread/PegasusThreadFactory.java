/*
 * Creates threads named by the prefix plus a counter that starts at 1, e.g. prefix "worker-" gives
 * worker-1, then worker-2.
 */
package com.prinerel.pegasus.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台线程工厂，线程名为前缀加序号
 */
public class PegasusThreadFactory implements ThreadFactory {

    private final String prefix;

    private final AtomicInteger number = new AtomicInteger(1);

    public PegasusThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + number.getAndIncrement());
        // Daemon threads do not keep the JVM alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
