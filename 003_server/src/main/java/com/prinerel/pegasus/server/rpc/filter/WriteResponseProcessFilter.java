/*
 * Runs the rest of the chain first, then writes the resulting response to the invocation's
 * channel, but only for calls that expect a reply (call type 1).
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.remoting.Channel;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

public class WriteResponseProcessFilter implements InvocationProcessFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        Channel channel = invocationContext.getChannel();
        RpcRequest request = invocationContext.getRequest();
        // If the handler throws, the write is skipped and the exception propagates, so nothing is
        // sent for a failure that no inner filter turned into a response.
        RpcResponse response = handler.handle(invocationContext);
        if (request.getCallType() == 1) {
            channel.write(response);
        }
        return response;
    }
}
