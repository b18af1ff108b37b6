/*
 * Last stage of the client pipeline. It passes each decoded RpcResponse to the repository, where
 * the response is matched to its pending call, and it closes the channel on any exception.
 */
package com.prinerel.pegasus.client.remoting.transport.netty;

import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.common.remoting.RpcResponse;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNettyHandler extends SimpleChannelUpstreamHandler {

    private static Logger logger = LoggerFactory.getLogger(ClientNettyHandler.class);

    private final RemoteInvocationRepository repository;

    public ClientNettyHandler(RemoteInvocationRepository repository) {
        this.repository = repository;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Messages that are not RpcResponse are dropped without a log.
        if (e.getMessage() instanceof RpcResponse) {
            repository.receiveResponse((RpcResponse) e.getMessage());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        logger.warn("Close channel[" + e.getChannel() + "] with an exception happen: " + e.getCause());
        // After closing, isConnected turns false, so writes fail fast and the next heartbeat round
        // reconnects; pending calls on this channel are not ended here.
        e.getChannel().close();
    }
}
