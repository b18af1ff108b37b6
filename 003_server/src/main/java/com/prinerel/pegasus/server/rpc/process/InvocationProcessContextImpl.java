/*
 * Carries one RPC request together with the channel it arrived on, so handlers that receive this
 * invocation context can write their response back over the same connection. The superclass holds
 * the request.
 */
package com.prinerel.pegasus.server.rpc.process;

import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.rpc.AbstractInvocationContext;
import com.prinerel.pegasus.server.remoting.Channel;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;

/**
 * rpc调用处理上下文实现
 */
public class InvocationProcessContextImpl extends AbstractInvocationContext implements InvocationProcessContext {

    private Channel channel;

    public InvocationProcessContextImpl(RpcRequest request, Channel channel) {
        super(request);
        this.channel = channel;
    }

    @Override
    public Channel getChannel() {
        return this.channel;
    }
}
