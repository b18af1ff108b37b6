/*
 * Keeps a process-wide registry of internal filters, grouped by phase. It passes that registry,
 * together with the caller's own filters, to the shared factory that builds a request handler.
 * ServerBootstrap fills the registry during setup and empties it on shutdown.
 */
package com.prinerel.pegasus.server.rpc;

import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandlerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvocationProcessHandlerFactory {

    /**
     * Static and shared by every caller. The LinkedHashMap keeps phases in the order they were
     * first registered, and each list keeps its filters in registration order.
     */
    private static Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> internalProcessFilters = new LinkedHashMap<>();

    /**
     * @return : com.prinerel.pegasus.common.rpc.RemoteInvocationHandler
     * @Description : 创建请求处理执行器
     * @param : [processFilters]
     */
    public static RemoteInvocationHandler createProcessHandler(Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> processFilters) {
        return RemoteInvocationHandlerFactory.createInvocationHandler(internalProcessFilters, processFilters);
    }

    /**
     * @return : void
     * @Description : 注册请求处理期间的内部过滤器
     * @param : [processPhase, filter]
     */
    public static void registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase processPhase, InvocationProcessFilter filter) {
        List<InvocationProcessFilter> filters = internalProcessFilters.get(processPhase);
        // The list for a phase is created on the first registration. Registering the same filter
        // twice adds it twice.
        if (filters == null) {
            filters = new ArrayList<>();
            internalProcessFilters.put(processPhase, filters);
        }
        filters.add(filter);
    }

    /**
     * @return : void
     * @Description : 清除内部过滤器
     * @param : []
     */
    public static void clearInternalFilters() {
        // Removes every phase entry, so a later setup starts from an empty registry instead of
        // appending a second copy of each filter.
        internalProcessFilters.clear();
    }
}
