/*
 * Answers heartbeat messages itself without calling the rest of the chain, and passes every other
 * message on unchanged.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

public class HeartbeatProcessFilter implements InvocationProcessFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        // message type 1 is a heartbeat and is answered directly
        if (invocationContext.getRequest().getMessageType() == 1) {
            // Returned for every heartbeat whatever its call type, unlike business and failure
            // responses, which are built only for call type 1.
            return ResponseFactory.createHeartbeatResponse(invocationContext.getRequest());
        } else {
            return handler.handle(invocationContext);
        }
    }
}
