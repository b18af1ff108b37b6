/*
 * Filter that answers a $echo call with exactly one argument by returning that argument as a
 * success response, without calling later filters. Every other request goes on to the handler.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

/**
 * @Description : 回声测试: 方法$echo原样返回其唯一参数
 */
public class EchoProcessFilter implements InvocationProcessFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        RpcRequest request = invocationContext.getRequest();
        Object[] parameters = request.getParameters();
        // A $echo call with zero or several arguments is not echoed and flows on like a normal
        // call.
        if ("$echo".equals(request.getMethodName()) && parameters != null && parameters.length == 1) {
            return ResponseFactory.createSuccessResponse(request, parameters[0]);
        }
        return handler.handle(invocationContext);
    }
}
