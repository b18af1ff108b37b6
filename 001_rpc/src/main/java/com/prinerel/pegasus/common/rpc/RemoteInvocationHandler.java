/*
 * Single entry point that turns an invocation context into a response, possibly by running a
 * filter chain.
 */
package com.prinerel.pegasus.common.rpc;

import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 远程调用处理器
 */
public interface RemoteInvocationHandler {

    RpcResponse handle(InvocationContext invocationContext) throws Throwable;
}
