/*
 * Copies the calling thread's tracker context into the request's transmitted context, then hands
 * the call to the next handler, so the context travels with the request.
 */
package com.prinerel.pegasus.client.rpc.filter;

import com.prinerel.orion.tracker.ExecutionContextHolder;
import com.prinerel.orion.tracker.TrackerContext;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.InvocationInvokeFilter;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;

/**
 * 将当前线程的tracker上下文传入请求
 */
public class ContextTransferInvokeFilter implements InvocationInvokeFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationInvokeContext invocationContext) throws Throwable {
        TrackerContext trackerContext = ExecutionContextHolder.getTrackerContext();
        // With no tracker context on this thread, the request goes out unchanged instead of
        // carrying an empty entry.
        if (trackerContext != null) {
            invocationContext.getRequest().setContext("req-transfer-context-tracker", trackerContext);
        }
        return handler.handle(invocationContext);
    }
}
