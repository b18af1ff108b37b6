package com.prinerel.pegasus.client.rpc.async;

import com.prinerel.pegasus.common.RpcException;

/**
 * callback调用方式的用户回调
 */
public interface ServiceCallback {

    /**
     * 服务调用成功
     */
    void callback(Object result);

    /**
     * 服务抛出异常
     */
    void serviceException(Throwable e);

    /**
     * 框架失败(如超时、网络失败)
     */
    void frameworkException(RpcException e);
}
