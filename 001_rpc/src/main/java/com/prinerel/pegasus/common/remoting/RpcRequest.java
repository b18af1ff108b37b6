/*
 * Request contract shared by the client filters and the Netty codec. The sequence pairs a request
 * with its response; the context map is serialized with the request, while attachments stay local.
 */
package com.prinerel.pegasus.common.remoting;

import java.io.Serializable;
import java.util.Map;

/**
 * 远程调用请求。消息类型: 1-心跳, 2-服务调用; 调用类型: 1-需要响应, 2-单向;
 * 序列化: 2-hessian, 3-java, 9-json(http)。附件只在本地有效，上下文随请求传输。
 */
public interface RpcRequest {

    long getSequence();

    void setSequence(long sequence);

    int getCallType();

    void setCallType(int callType);

    int getTimeout();

    String getServiceName();

    String getMethodName();

    String[] getParameterTypes();

    Object[] getParameters();

    byte getSerialize();

    byte getMessageType();

    long getCreateMillisTime();

    void setCreateMillisTime(long createMillisTime);

    Map<String, Serializable> getContext();

    void setContext(String key, Serializable value);

    Object getAttachment(String key);

    void setAttachment(String key, Object value);
}
