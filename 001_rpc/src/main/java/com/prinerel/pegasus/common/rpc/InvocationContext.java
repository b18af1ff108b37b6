/*
 * Context passed along the filter chain: the request, its creation time in milliseconds, and a map
 * of serializable extra values.
 */
package com.prinerel.pegasus.common.rpc;

import com.prinerel.pegasus.common.remoting.RpcRequest;

import java.io.Serializable;
import java.util.Map;

/**
 * 调用上下文
 */
public interface InvocationContext {

    RpcRequest getRequest();

    long getCreateTimeMills();

    void putContextValue(String key, Serializable value);

    Map<String, Serializable> getContextValues();
}
