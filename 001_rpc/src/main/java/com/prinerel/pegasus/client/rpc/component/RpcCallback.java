/*
 * Response hook for a pending call: callback takes the response, run acts on it, and getClient
 * names the provider used.
 */
package com.prinerel.pegasus.client.rpc.component;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 调用响应回调: callback接收响应，run处理响应
 */
public interface RpcCallback extends Runnable {

    void callback(RpcResponse response);

    Client getClient();
}
