/*
 * Central event dispatch. Listeners found once through ServiceLoader sit in a copy-on-write list,
 * and each notify submits one task per listener to a small pool, so callers do not wait on
 * listener work. Until loadListeners runs, the list is empty and notify does nothing.
 */
package com.prinerel.pegasus.common.event;

import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.thread.PegasusThreadpool;

import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件通知中心
 */
public class Notifications {

    private static Logger logger = LoggerFactory.getLogger(Notifications.class);

    private static final List<AsyncNotifyListener> listeners = new CopyOnWriteArrayList<AsyncNotifyListener>();

    /**
     * Two threads and a queue of 10000 tasks with DiscardPolicy: once the queue is full, new
     * notification tasks are dropped silently instead of slowing callers.
     */
    private static final PegasusThreadpool notifyPool = new PegasusThreadpool("pegasus-event-notifier-", 2, 2, 60L,
            new LinkedBlockingQueue<Runnable>(10000), new ThreadPoolExecutor.DiscardPolicy());

    private static volatile boolean loaded = false;

    /**
     * 加载META-INF/services中声明的监听器(只加载一次)
     */
    public static synchronized void loadListeners() {
        if (loaded) {
            return;
        }
        // The flag is set before loading, so if ServiceLoader throws partway, later calls will not
        // retry.
        loaded = true;
        for (AsyncNotifyListener listener : ServiceLoader.load(AsyncNotifyListener.class, Notifications.class.getClassLoader())) {
            listeners.add(listener);
        }
        logger.info("Loaded " + listeners.size() + " notify listeners.");
    }

    public static void notify(final Event event) {
        for (final AsyncNotifyListener listener : listeners) {
            notifyPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A listener's failure is logged and does not stop the other listeners'
                        // tasks.
                        listener.notify(event);
                    } catch (Throwable e) {
                        logger.warn("Notify event[" + event.getType() + "] to listener[" + listener + "] failed.", e);
                    }
                }
            });
        }
    }

    public static void notifyError(String type, RpcRequest request, Throwable error) {
        notify(Event.Events.create(type, request).setError(error).get());
    }
}
