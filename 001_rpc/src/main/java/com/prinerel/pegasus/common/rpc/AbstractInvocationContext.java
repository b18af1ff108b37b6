/*
 * Base invocation context that holds the request, the time the context was created, and a map of
 * local values created on first use. The request field is protected and not final, so subclasses
 * can change it.
 */
package com.prinerel.pegasus.common.rpc;

import com.prinerel.pegasus.common.remoting.RpcRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 调用上下文基类
 */
public abstract class AbstractInvocationContext implements InvocationContext {

    protected RpcRequest request;

    private final long createTimeMills = System.currentTimeMillis();

    /**
     * Stays null until putContextValue is first called, so getContextValues may return null.
     */
    private Map<String, Serializable> contextValues;

    public AbstractInvocationContext(RpcRequest request) {
        this.request = request;
    }

    @Override
    public RpcRequest getRequest() {
        return request;
    }

    @Override
    public long getCreateTimeMills() {
        return createTimeMills;
    }

    @Override
    public void putContextValue(String key, Serializable value) {
        if (contextValues == null) {
            contextValues = new HashMap<String, Serializable>();
        }
        contextValues.put(key, value);
    }

    @Override
    public Map<String, Serializable> getContextValues() {
        return contextValues;
    }
}
