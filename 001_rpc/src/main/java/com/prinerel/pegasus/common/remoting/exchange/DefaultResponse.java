/*
 * Serializable response that carries either a return value or an error under a message-type byte,
 * plus a context map created on first write. ResponseFactory decides which message type goes with
 * which field.
 */
package com.prinerel.pegasus.common.remoting.exchange;

import com.prinerel.pegasus.common.remoting.RpcResponse;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 默认响应实现
 */
public class DefaultResponse implements RpcResponse, Serializable {

    private static final long serialVersionUID = -4355285085441097045L;

    private long sequence;
    private byte serialize;
    private byte messageType;
    private Object returnValue;
    private Throwable error;
    private HashMap<String, Serializable> context;

    public DefaultResponse(long sequence, byte serialize, byte messageType, Object returnValue, Throwable error) {
        this.sequence = sequence;
        this.serialize = serialize;
        this.messageType = messageType;
        this.returnValue = returnValue;
        this.error = error;
    }

    @Override
    public long getSequence() {
        return sequence;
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
    public Object getReturn() {
        return returnValue;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public Serializable getContext(String key) {
        // Reading does not create a map, so a response with no context stays without one.
        return context != null ? context.get(key) : null;
    }

    @Override
    public void setContext(String key, Serializable value) {
        // Created on first write; a deserialized response that had no context also arrives here
        // with null.
        if (context == null) {
            context = new HashMap<String, Serializable>();
        }
        context.put(key, value);
    }
}
