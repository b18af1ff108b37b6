/*
 * Builds the client-side invocation context from call metadata and a reflected method call. The
 * constructor creates the request; the client field stays null until setClient is called.
 */
package com.prinerel.pegasus.client.rpc.support;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.common.remoting.exchange.DefaultRequest;
import com.prinerel.pegasus.common.rpc.AbstractInvocationContext;
import com.prinerel.pegasus.common.util.RpcUtil;

import java.lang.reflect.Method;

/**
 * rpc调用上下文实现
 */
public class InvocationInvokeContextImpl extends AbstractInvocationContext implements InvocationInvokeContext {

    private final RpcMetadata metadata;

    private Client client;

    public InvocationInvokeContextImpl(RpcMetadata metadata, Method method, Object[] args) {
        // Message type 2 marks a service invocation. Serialization and timeout come from the
        // metadata, and DefaultRequest stores the Class parameter types as class names.
        super(new DefaultRequest(metadata.getServiceName(), method.getName(), method.getParameterTypes(),
                RpcUtil.normalize(args), metadata.getSerialize(), (byte) 2, metadata.getTimeout()));
        this.metadata = metadata;
        // 调用类型: 1-需要响应, 2-单向
        request.setCallType("oneway".equalsIgnoreCase(metadata.getCallMethod()) ? 2 : 1);
    }

    @Override
    public RpcMetadata getMetadata() {
        return metadata;
    }

    @Override
    public Client getClient() {
        return client;
    }

    @Override
    public void setClient(Client client) {
        this.client = client;
    }
}
