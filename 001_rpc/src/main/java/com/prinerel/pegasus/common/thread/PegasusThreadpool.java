/*
 * Thin wrapper around a ThreadPoolExecutor whose threads come from PegasusThreadFactory, with the
 * pool name as their name prefix; tasks go straight to the executor.
 */
package com.prinerel.pegasus.common.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pegasus线程池
 */
public class PegasusThreadpool {

    private final ThreadPoolExecutor executor;

    public PegasusThreadpool(String name, int minThreads, int maxThreads, BlockingQueue<Runnable> workQueue) {
        // Defaults: a 60-second keep-alive for threads above minThreads, and AbortPolicy, which
        // throws RejectedExecutionException once the queue is full and maxThreads are busy.
        this(name, minThreads, maxThreads, 60L, workQueue, new ThreadPoolExecutor.AbortPolicy());
    }

    public PegasusThreadpool(String name, int minThreads, int maxThreads, long keepAliveSeconds,
                             BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, workQueue,
                new PegasusThreadFactory(name), handler);
    }

    public static PegasusThreadpool newCachedThreadpool(String name) {
        // A SynchronousQueue holds no tasks, so each task either takes an idle thread or starts a
        // new one. Because the core size is 0, idle threads exit after 60 seconds.
        return new PegasusThreadpool(name, 0, Integer.MAX_VALUE, 60L, new SynchronousQueue<Runnable>(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public ExecutorService getExecutorService() {
        return executor;
    }
}
