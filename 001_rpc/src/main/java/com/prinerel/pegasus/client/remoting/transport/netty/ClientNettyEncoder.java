/*
 * Client-side encoder: when a request cannot be encoded, it ends that call at once through the
 * repository with a failure response carrying the encoding error, so the caller does not wait for
 * the timeout.
 */
package com.prinerel.pegasus.client.remoting.transport.netty;

import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyEncoder;

import org.jboss.netty.channel.Channel;

public class ClientNettyEncoder extends NettyEncoder {

    private final RemoteInvocationRepository repository;

    public ClientNettyEncoder(RemoteInvocationRepository repository) {
        this.repository = repository;
    }

    @Override
    protected void handleEncodeError(Channel channel, long sequence, byte serialize, Object message, Throwable error) {
        // 请求无法编码，以失败响应结束调用
        repository.receiveResponse(ResponseFactory.createThrowableResponse(sequence, serialize, error));
    }
}
