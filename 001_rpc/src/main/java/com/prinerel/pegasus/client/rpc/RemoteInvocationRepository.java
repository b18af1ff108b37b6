/*
 * Pending remote calls keyed by request sequence. Client.write puts entries, and responses, as
 * well as write, encode and decode failures, come in through receiveResponse.
 */
package com.prinerel.pegasus.client.rpc;

import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 远程服务调用仓库: 保存等待响应的调用
 */
public interface RemoteInvocationRepository {

    void put(long sequence, RemoteInvocationBean invocation);

    void remove(long sequence);

    void receiveResponse(RpcResponse response);

    /**
     * Pairs a sent request with the callback that should receive its response.
     */
    class RemoteInvocationBean {

        public RpcRequest request;

        public RpcCallback callback;
    }
}
