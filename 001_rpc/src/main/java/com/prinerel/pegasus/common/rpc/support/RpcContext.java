/*
 * Per-thread holder of key-value data; each thread lazily gets its own instance on its first
 * getContext call.
 */
package com.prinerel.pegasus.common.rpc.support;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的调用上下文
 */
public class RpcContext {

    private static final ThreadLocal<RpcContext> CONTEXT = new ThreadLocal<RpcContext>() {
        @Override
        protected RpcContext initialValue() {
            return new RpcContext();
        }
    };

    private final Map<String, Object> data = new HashMap<String, Object>();

    public static RpcContext getContext() {
        return CONTEXT.get();
    }

    /**
     * After removal, the next getContext on this thread creates a fresh, empty instance.
     */
    public static void resetContext() {
        CONTEXT.remove();
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }
}
