/*
 * Shared base for proxy bean factories. It holds per-stub settings such as cluster strategy,
 * retries, write-buffer limit and custom filters, turns the cluster setting into validated cluster
 * metadata, and registers a load balance for the service with the ClientManager. Subclasses supply
 * the service name and the container and manager references.
 */
package com.prinerel.pegasus.client.rpc.config;

import com.prinerel.pegasus.client.remoting.ClientManager;
import com.prinerel.pegasus.client.rpc.InvocationInvokeFilter;
import com.prinerel.pegasus.client.rpc.loadbalance.WeightedAutoawareLoadBalance;
import com.prinerel.pegasus.common.Bootstrap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代理bean工厂的公共配置
 */
public abstract class ProxyBeanConfigSupport {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // 存根标识序号
    protected static AtomicLong identifierFactor = new AtomicLong(0L);

    protected Bootstrap.Container container;

    protected ClientManager clientManager;

    protected boolean initialized = false;

    protected String stubIdentifier;

    // 连接不可写时是否快速失败
    protected boolean writeBufferLimit = false;

    // 自定义调用过滤器
    protected Map<InvocationInvokeFilter.InvokePhase, List<InvocationInvokeFilter>> customizedInvokeFilters;

    // 集群策略，默认failfast，目前支持两种(failfast, failover)
    protected String cluster = "failfast";

    // failover时的重试次数
    protected int retries = 1;

    public abstract String getServiceName();

    /**
     * Trims and compares without case, so " FailOver " becomes "failover". A null cluster stays
     * null after trim and fails the check with IllegalArgumentException; retries is passed on
     * unchecked.
     */
    protected RpcMetadata.ClusterMeta parseClusterMeta() {
        String clusterName = StringUtils.trim(cluster);
        if(!("failfast".equalsIgnoreCase(clusterName) || "failover".equalsIgnoreCase(clusterName))) {
            throw new IllegalArgumentException("Cluster["+cluster+"] is not supported, Pegasus only support "+
                    "[failfast, failover] now.");
        }
        return new RpcMetadata.ClusterMeta(clusterName.toLowerCase(), retries);
    }

    /**
     * 配置服务的负载均衡: 按权重，在途调用少者优先
     */
    protected void configLoadBalance() {
        // The manager keeps the first load balance per service, so calling this again for the same
        // service changes nothing.
        clientManager.registerLoadBalance(getServiceName(), new WeightedAutoawareLoadBalance());
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
