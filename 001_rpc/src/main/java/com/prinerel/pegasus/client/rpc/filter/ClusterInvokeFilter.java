/*
 * Chooses a provider for each call and retries under failover. Each attempt picks a client, either
 * from the address pinned in ClientContext or from the service's load balance excluding providers
 * already tried. It sets the client on the context, records its address, and calls the rest of the
 * handler chain. An RpcException is retried only when the client is no longer connected, and when
 * attempts run out the last error, or a no-provider error, is thrown.
 */
package com.prinerel.pegasus.client.rpc.filter;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.remoting.ClientManager;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.InvocationInvokeFilter;
import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群调用: 按负载均衡选择服务提供者(ClientContext可指定)，failover在网络失败后换其他提供者重试
 */
public class ClusterInvokeFilter implements InvocationInvokeFilter {

    private static Logger logger = LoggerFactory.getLogger(ClusterInvokeFilter.class);

    private final ClientManager clientManager;

    public ClusterInvokeFilter(ClientManager clientManager) {
        this.clientManager = clientManager;
    }

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationInvokeContext invocationContext) throws Throwable {
        RpcMetadata metadata = invocationContext.getMetadata();
        RpcMetadata.ClusterMeta clusterMeta = metadata.getClusterMeta();
        // Failover with retries 2 allows 3 attempts; failfast always allows 1, whatever retries
        // is.
        int times = "failover".equals(clusterMeta.getCluster()) ? clusterMeta.getRetries() + 1 : 1;

        List<Client> tried = new ArrayList<Client>();
        RpcException lastError = null;
        for (int i = 0; i < times; i++) {
            // Previously tried clients are passed in so the load balance can skip them on retries.
            Client client = selectClient(metadata.getServiceName(), tried);
            // No selectable provider ends the loop; the last error, or a no-provider error, is
            // thrown below.
            if (client == null) {
                break;
            }
            tried.add(client);
            invocationContext.setClient(client);
            ClientContext.getContext().setUsedRemoteAddr(client.getAddress());
            try {
                return handler.handle(invocationContext);
            } catch (RpcException e) {
                // 连接正常时的失败不重试
                if (client.isConnected()) {
                    throw e;
                }
                logger.warn("Invoke provider[" + client.getAddress() + "] failed: " + e.getMessage());
                lastError = e;
            }
        }
        throw lastError != null ? lastError : new RpcException("No available provider of service[" + metadata.getServiceName() + "].");
    }

    private Client selectClient(String serviceName, List<Client> tried) {
        String useRemoteAddr = ClientContext.getContext().getUseRemoteAddr();
        if (useRemoteAddr != null) {
            // A pinned address is used only for the first attempt, so failover never leaves it; an
            // unknown address returns null and leads to the no-provider error.
            return tried.isEmpty() ? clientManager.getClient(useRemoteAddr) : null;
        }
        // Throws NullPointerException when no load balance was registered for the service.
        return clientManager.getLoadBalance(serviceName).select(tried);
    }
}
