/*
 * Response contract; the sequence matches the request's, and the message type tells whether
 * getReturn or getError holds the result.
 */
package com.prinerel.pegasus.common.remoting;

import java.io.Serializable;

/**
 * 远程调用响应。消息类型: 1-心跳, 2-成功, 3-服务异常, 4-框架失败
 */
public interface RpcResponse {

    long getSequence();

    byte getSerialize();

    byte getMessageType();

    Object getReturn();

    Throwable getError();

    Serializable getContext(String key);

    void setContext(String key, Serializable value);
}
