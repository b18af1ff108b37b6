/*
 * Per-stub call settings read during invocation. All fields are fixed in the constructor except
 * clusterMeta, which is set afterwards and must be set before a call reaches ClusterInvokeFilter,
 * which reads it without a null check.
 */
package com.prinerel.pegasus.client.rpc.config;

import com.prinerel.pegasus.client.rpc.async.ServiceCallback;

/**
 * 服务存根的调用元数据
 */
public class RpcMetadata {

    private final String serviceName;

    private final String stubIdentifier;

    private final String callMethod;

    // 序列化方式: 2-hessian, 3-java
    private final byte serialize;

    private final int timeout;

    private final ServiceCallback callback;

    private final boolean writeBufferLimit;

    private ClusterMeta clusterMeta;

    public RpcMetadata(String serviceName, String stubIdentifier, String callMethod, String serialize, int timeout,
                       ServiceCallback callback, boolean writeBufferLimit) {
        this.serviceName = serviceName;
        this.stubIdentifier = stubIdentifier;
        this.callMethod = callMethod;
        // Any value other than "java", compared without case, including null, gives 2.
        this.serialize = "java".equalsIgnoreCase(serialize) ? (byte) 3 : (byte) 2;
        this.timeout = timeout;
        this.callback = callback;
        this.writeBufferLimit = writeBufferLimit;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getCallMethod() {
        return callMethod;
    }

    public byte getSerialize() {
        return serialize;
    }

    public int getTimeout() {
        return timeout;
    }

    public ServiceCallback getCallback() {
        return callback;
    }

    public boolean isWriteBufferLimit() {
        return writeBufferLimit;
    }

    public ClusterMeta getClusterMeta() {
        return clusterMeta;
    }

    public void setClusterMeta(ClusterMeta clusterMeta) {
        this.clusterMeta = clusterMeta;
    }

    /**
     * 集群策略: failfast或failover(网络失败后换其他提供者重试retries次)
     */
    public static class ClusterMeta {

        private final String cluster;

        private final int retries;

        public ClusterMeta(String cluster, int retries) {
            this.cluster = cluster;
            this.retries = retries;
        }

        public String getCluster() {
            return cluster;
        }

        public int getRetries() {
            return retries;
        }
    }
}
