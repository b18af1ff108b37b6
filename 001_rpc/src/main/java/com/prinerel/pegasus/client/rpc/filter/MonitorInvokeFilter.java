/*
 * Wraps the rest of the invocation chain. When any Throwable escapes it, this filter publishes an
 * invoke-failed event carrying the invocation context and the error, then rethrows the same
 * Throwable.
 */
package com.prinerel.pegasus.client.rpc.filter;

import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.InvocationInvokeFilter;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;

/**
 * 调用失败监控
 */
public class MonitorInvokeFilter implements InvocationInvokeFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationInvokeContext invocationContext) throws Throwable {
        try {
            return handler.handle(invocationContext);
        } catch (Throwable e) {
            // notify only queues work for each listener, so the caller still gets the original
            // exception without waiting on listeners.
            Notifications.notify(Event.Events.create("invoke-failed", invocationContext).setError(e).get());
            throw e;
        }
    }
}
