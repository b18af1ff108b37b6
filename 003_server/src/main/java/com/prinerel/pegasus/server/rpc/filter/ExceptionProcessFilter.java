/*
 * Catches any Exception from further down the chain and turns it into an error event, a log entry
 * and, for calls expecting a reply, a failure response. The exception does not propagate past this
 * filter.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 异常处理
 */
public class ExceptionProcessFilter implements InvocationProcessFilter {

    private static Logger logger = LoggerFactory.getLogger(ExceptionProcessFilter.class);

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        RpcRequest request = invocationContext.getRequest();
        RpcResponse response = null;
        try {
            response = handler.handle(invocationContext);
        } catch (Exception e) {
            Notifications.notifyError("process-failed", request, e);
            logger.error(e.getMessage(), e);
            if (request.getCallType() == 1) {
                response = ResponseFactory.createFailResponse(request, e);
            }
        }
        return response;
    }

}
