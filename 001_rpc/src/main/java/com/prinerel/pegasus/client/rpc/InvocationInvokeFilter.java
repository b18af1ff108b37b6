/*
 * A remote-invocation filter over InvocationInvokeContext, together with the phases that filters
 * are registered under.
 */
package com.prinerel.pegasus.client.rpc;

import com.prinerel.pegasus.common.rpc.RemoteInvocationFilter;

/**
 * 远程服务调用期间过滤器
 */
public interface InvocationInvokeFilter extends RemoteInvocationFilter<InvocationInvokeContext> {

    enum InvokePhase {
        Call, Before_Call, Cluster, Before_Cluster;
    }
}
