/*
 * Builds a filter chain from two phase-keyed filter maps and returns its head as one handler.
 * Phases from both maps are merged in reverse enum order, and each phase adds its customized
 * filters first, then its internal ones, to one flat list. The list is then wrapped from its end,
 * so the first filter in the list runs first and gets the rest of the chain as its handler. The
 * innermost link returns null.
 */
package com.prinerel.pegasus.common.rpc;

import com.prinerel.pegasus.common.remoting.RpcResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 调用链工厂: 阶段按枚举序号从大到小(外层到内层)排列，同一阶段内自定义过滤器在内部过滤器之前，按列表顺序执行
 */
public final class RemoteInvocationHandlerFactory {

    private RemoteInvocationHandlerFactory() {
    }

    public static <P extends Enum<P>, F extends RemoteInvocationFilter<?>> RemoteInvocationHandler createInvocationHandler(
            Map<P, List<F>> internalFilters, Map<P, List<F>> customizedFilters) {
        // Reverse order puts the highest ordinal first; e.g. with phases A(0), B(1), C(2) the loop
        // visits C, B, A. A phase present in both maps appears only once.
        TreeSet<P> phases = new TreeSet<P>(Collections.<P>reverseOrder());
        if (internalFilters != null) {
            phases.addAll(internalFilters.keySet());
        }
        if (customizedFilters != null) {
            phases.addAll(customizedFilters.keySet());
        }

        List<F> filters = new ArrayList<F>();
        for (P phase : phases) {
            addFilters(filters, customizedFilters, phase);
            addFilters(filters, internalFilters, phase);
        }

        RemoteInvocationHandler handler = new RemoteInvocationHandler() {
            @Override
            public RpcResponse handle(InvocationContext invocationContext) throws Throwable {
                // Terminal link: if every filter delegates, the whole chain yields a null
                // response.
                return null;
            }
        };
        // Wrapping backwards makes filters.get(0) the outermost handler; with list [f1, f2] the
        // result is FilterHandler(f1, FilterHandler(f2, terminal)).
        for (int i = filters.size() - 1; i >= 0; i--) {
            handler = new FilterHandler(filters.get(i), handler);
        }
        return handler;
    }

    /**
     * A null map, or a phase with no list in it, adds nothing.
     */
    private static <P, F> void addFilters(List<F> filters, Map<P, List<F>> phaseFilters, P phase) {
        if (phaseFilters != null && phaseFilters.get(phase) != null) {
            filters.addAll(phaseFilters.get(phase));
        }
    }

    private static class FilterHandler implements RemoteInvocationHandler {

        private final RemoteInvocationFilter<InvocationContext> filter;

        private final RemoteInvocationHandler next;

        @SuppressWarnings("unchecked")
        FilterHandler(RemoteInvocationFilter<?> filter, RemoteInvocationHandler next) {
            // The unchecked cast erases the filter's own context type, so the caller must pass
            // contexts of the type each filter expects.
            this.filter = (RemoteInvocationFilter<InvocationContext>) filter;
            this.next = next;
        }

        @Override
        public RpcResponse handle(InvocationContext invocationContext) throws Throwable {
            return filter.invoke(next, invocationContext);
        }
    }
}
