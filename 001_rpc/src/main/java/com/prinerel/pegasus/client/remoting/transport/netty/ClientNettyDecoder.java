/*
 * Client-side decoder: when a response cannot be decoded, it ends the matching pending call with a
 * failure response built from the sequence and serialize byte that the base decoder passes in.
 */
package com.prinerel.pegasus.client.remoting.transport.netty;

import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyDecoder;

import org.jboss.netty.channel.Channel;

public class ClientNettyDecoder extends NettyDecoder {

    private final RemoteInvocationRepository repository;

    public ClientNettyDecoder(RemoteInvocationRepository repository) {
        this.repository = repository;
    }

    @Override
    protected void handleDecodeError(Channel channel, long sequence, byte serialize, Throwable error) {
        // 响应无法解码，以失败响应结束调用
        repository.receiveResponse(ResponseFactory.createThrowableResponse(sequence, serialize, error));
    }
}
