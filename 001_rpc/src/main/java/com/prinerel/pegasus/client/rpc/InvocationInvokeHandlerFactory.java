/*
 * Static registry of built-in invoke filters grouped by phase, merged with a stub's own filters
 * when a handler is built. ClientBootstrap fills it during setup, and createInvokeHandler passes
 * both maps on to the common handler factory.
 */
package com.prinerel.pegasus.client.rpc;

import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandlerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvocationInvokeHandlerFactory {

    /**
     * LinkedHashMap keeps phases in first-registration order; ClientBootstrap registers
     * Before_Cluster, Cluster, Before_Call, then Call.
     */
    private static Map<InvocationInvokeFilter.InvokePhase, List<InvocationInvokeFilter>> internalInvokeFilters = new LinkedHashMap<>();

    /**
     * 创建调用执行器
     */
    public static RemoteInvocationHandler createInvokeHandler(Map<InvocationInvokeFilter.InvokePhase, List<InvocationInvokeFilter>> invokeFilters) {
        return RemoteInvocationHandlerFactory.createInvocationHandler(internalInvokeFilters, invokeFilters);
    }

    /**
     * 注册调用期间的内部过滤器
     */
    public static void registerInternalInvokeFilter(InvocationInvokeFilter.InvokePhase invokePhase, InvocationInvokeFilter filter) {
        // Filters in one phase are appended in call order, and registering the same filter again
        // adds it a second time.
        List<InvocationInvokeFilter> filters = internalInvokeFilters.get(invokePhase);
        if (filters == null) {
            filters = new ArrayList<>();
            internalInvokeFilters.put(invokePhase, filters);
        }
        filters.add(filter);
    }
}
