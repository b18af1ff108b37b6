/*
 * Pass-through filter that adds no behavior: it delegates to the next handler and returns that
 * handler's response unchanged.
 */
package com.prinerel.pegasus.server.rpc;

import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;

class NoopProcessFilter implements InvocationProcessFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        return handler.handle(invocationContext);
    }
}
