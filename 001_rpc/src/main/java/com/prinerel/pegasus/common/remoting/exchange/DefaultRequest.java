/*
 * Serializable request that the Netty codec writes as a whole object. It turns parameter classes
 * into class names when built, creates its context and attachment maps only on first set, and
 * keeps attachments transient so they are not serialized. Sequence, call type and creation time
 * start at zero and change only through their setters.
 */
package com.prinerel.pegasus.common.remoting.exchange;

import com.prinerel.pegasus.common.remoting.RpcRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认请求实现，参数类型以类名保存
 */
public class DefaultRequest implements RpcRequest, Serializable {

    private static final long serialVersionUID = 5163628931557211618L;

    private long sequence;
    private int callType;
    private int timeout;
    private String serviceName;
    private String methodName;
    private String[] parameterTypes;
    private Object[] parameters;
    private byte serialize;
    private byte messageType;
    private long createMillisTime;
    /**
     * Stays null until the first setContext call, so getContext can return null.
     */
    private HashMap<String, Serializable> context;

    // 本地附件，不传输
    private transient Map<String, Object> attachments;

    public DefaultRequest(String serviceName, String methodName, Class<?>[] parameterTypes, Object[] parameters,
                          byte serialize, byte messageType, int timeout) {
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.parameters = parameters;
        this.serialize = serialize;
        this.messageType = messageType;
        this.timeout = timeout;
        // A null type array becomes an empty one, so getParameterTypes never returns null; for
        // example, String.class and int.class become "java.lang.String" and "int".
        if (parameterTypes != null) {
            this.parameterTypes = new String[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                this.parameterTypes[i] = parameterTypes[i].getName();
            }
        } else {
            this.parameterTypes = new String[0];
        }
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public int getCallType() {
        return callType;
    }

    @Override
    public void setCallType(int callType) {
        this.callType = callType;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String[] getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public byte getSerialize() {
        return serialize;
    }

    @Override
    public byte getMessageType() {
        return messageType;
    }

    @Override
    public long getCreateMillisTime() {
        return createMillisTime;
    }

    @Override
    public void setCreateMillisTime(long createMillisTime) {
        this.createMillisTime = createMillisTime;
    }

    @Override
    public Map<String, Serializable> getContext() {
        return context;
    }

    @Override
    public void setContext(String key, Serializable value) {
        if (context == null) {
            context = new HashMap<String, Serializable>();
        }
        context.put(key, value);
    }

    @Override
    public Object getAttachment(String key) {
        return attachments != null ? attachments.get(key) : null;
    }

    @Override
    public void setAttachment(String key, Object value) {
        // Created on first use; this also covers a request that arrived through Java
        // deserialization, where the transient field is null.
        if (attachments == null) {
            attachments = new HashMap<String, Object>();
        }
        attachments.put(key, value);
    }

    @Override
    public String toString() {
        // Leaves out parameters and context, so logging a request does not print argument values.
        return "Request[seq=" + sequence + ", service=" + serviceName + ", method=" + methodName
                + ", messageType=" + messageType + ", callType=" + callType + "]";
    }
}
