/*
 * Publishes a failure event for any Throwable from the rest of the chain, except for heartbeat
 * messages (type 1). It then rethrows the Throwable unchanged, so outer code still sees the
 * failure.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

/**
 * @Description : 请求处理失败监控
 */
public class MonitorProcessFilter implements InvocationProcessFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        try {
            return handler.handle(invocationContext);
        } catch (Throwable e) {
            if (invocationContext.getRequest().getMessageType() != 1) {
                Notifications.notifyError("process-failed", invocationContext.getRequest(), e);
            }
            // Rethrows the original exception, so this filter never produces a response of its
            // own.
            throw e;
        }
    }

}
