/*
 * Filter contract for server request processing, plus the phase names that filters are registered
 * under.
 */
package com.prinerel.pegasus.server.rpc;

import com.prinerel.pegasus.common.rpc.RemoteInvocationFilter;

/**
 * @Description : 远程服务请求处理期间过滤器
 */
public interface InvocationProcessFilter extends RemoteInvocationFilter<InvocationProcessContext> {

    enum ProcessPhase {
        Execute, Before_Execute, Write, Before_Write;
    }
}
