/*
 * One link of the call chain; an implementation may answer itself or pass the context on through
 * the handler it receives.
 */
package com.prinerel.pegasus.common.rpc;

import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 远程调用过滤器，通过handler调用链中的下一个过滤器
 */
public interface RemoteInvocationFilter<C extends InvocationContext> {

    RpcResponse invoke(RemoteInvocationHandler handler, C invocationContext) throws Throwable;
}
