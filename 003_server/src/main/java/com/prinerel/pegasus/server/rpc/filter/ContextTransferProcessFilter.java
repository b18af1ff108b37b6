/*
 * Carries context entries across a call in both directions. Before delegating, it copies the
 * request's context map into the invocation context, except the tracker entry, which goes to
 * ExecutionContextHolder. After the next handler returns a response, it copies the current tracker
 * and all invocation context values onto that response. Failures while copying onto the response
 * are logged and swallowed, so they never replace the response.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.orion.tracker.ExecutionContextHolder;
import com.prinerel.orion.tracker.TrackerContext;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextTransferProcessFilter implements InvocationProcessFilter {

    private static Logger logger = LoggerFactory.getLogger(ContextTransferProcessFilter.class);

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        RpcRequest request = invocationContext.getRequest();
        transferContextToProcessor(invocationContext, request);
        RpcResponse response = null;
        try {
            response = handler.handle(invocationContext);
        } finally {
            // The copy sits in finally but runs only when a response exists. If the handler
            // throws, response stays null and the exception propagates with nothing copied; null
            // responses for calls without a reply are skipped the same way.
            if (response != null) {
                try {
                    transferContextToResponse(invocationContext, response);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return response;
    }

    private void transferContextToProcessor(InvocationProcessContext invocationContext, RpcRequest request) {
        Map<String, Serializable> contexts = request.getContext();
        if (contexts != null) {
            for (Map.Entry<String, Serializable> entry : contexts.entrySet()) {
                // The tracker entry is not copied into the invocation context. Its value must be a
                // TrackerContext, otherwise the cast throws ClassCastException.
                if ("req-transfer-context-tracker".equals(entry.getKey())) {
                    ExecutionContextHolder.setTrackerContext((TrackerContext) entry.getValue());
                } else {
                    invocationContext.putContextValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return : void
     * @Description : 将ProcessorContext中的值转换前端
     * @param : [invocationContext, response]
     */
    private void transferContextToResponse(InvocationProcessContext invocationContext, RpcResponse response) {
        TrackerContext trackerContext = ExecutionContextHolder.getTrackerContext();
        // Read from the holder rather than the request, so whatever tracker is held after handling
        // is what goes back on the response.
        if (trackerContext != null) {
            response.setContext("res-transfer-context-tracker", trackerContext);
        }
        Map<String, Serializable> contextValues = invocationContext.getContextValues();
        if (contextValues != null) {
            for (Map.Entry<String, Serializable> entry : contextValues.entrySet()) {
                response.setContext(entry.getKey(), entry.getValue());
            }
        }
    }
}
