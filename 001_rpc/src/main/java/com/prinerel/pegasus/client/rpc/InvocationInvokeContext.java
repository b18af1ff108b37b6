/*
 * Call context that is passed through the invoke filters. It carries the stub's metadata and the
 * chosen provider Client, which the cluster filter sets before handing the call on.
 */
package com.prinerel.pegasus.client.rpc;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.common.rpc.InvocationContext;

/**
 * 远程服务调用上下文
 */
public interface InvocationInvokeContext extends InvocationContext {

    RpcMetadata getMetadata();

    Client getClient();

    void setClient(Client client);
}
