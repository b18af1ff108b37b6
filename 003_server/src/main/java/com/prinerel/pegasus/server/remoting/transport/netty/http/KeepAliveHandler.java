/*
 * After writing any RpcResponse whose keep-alive context flag is missing or false, closes the
 * connection by attaching a close listener to the write future. Every message, including
 * kept-alive responses and non-response messages that never get a listener here, is then passed
 * downstream unchanged.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import com.prinerel.pegasus.common.remoting.RpcResponse;

import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

public class KeepAliveHandler extends SimpleChannelDownstreamHandler {
    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Object message = e.getMessage();

        if(message instanceof RpcResponse) {
            RpcResponse response = (RpcResponse)message;

            Boolean keepAlive = (Boolean) response.getContext("_req-context-http-keepalive");
            if(keepAlive == null || !keepAlive) {
                e.getFuture().addListener(ChannelFutureListener.CLOSE);
            }
        }

        super.writeRequested(ctx, e);
    }
}
