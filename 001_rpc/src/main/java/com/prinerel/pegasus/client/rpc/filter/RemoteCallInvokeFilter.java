/*
 * Performs the network write for an invocation and picks one of four call styles from the
 * metadata's call method. Sync waits for the response. Future stores its CallbackFuture through
 * ClientContext.getContext().setFuture. Callback registers a ServiceWrapCallback built from the
 * configured callback. Anything else is written with no callback. Only sync returns a real
 * response; the other styles return an empty success response at once.
 */
package com.prinerel.pegasus.client.rpc.filter;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.InvocationInvokeFilter;
import com.prinerel.pegasus.client.rpc.component.internal.CallbackFuture;
import com.prinerel.pegasus.client.rpc.component.internal.ServiceWrapCallback;
import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.client.rpc.support.RpcClientUtil;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;

/**
 * 远程调用: sync, future, callback, oneway
 */
public class RemoteCallInvokeFilter implements InvocationInvokeFilter {

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationInvokeContext invocationContext) throws Throwable {
        RpcMetadata metadata = invocationContext.getMetadata();
        RpcRequest request = invocationContext.getRequest();
        Client client = invocationContext.getClient();
        String callMethod = metadata.getCallMethod();

        // Checked only when the metadata enables the write-buffer limit; the call fails at once
        // instead of writing to a provider that reports itself unwritable.
        if (metadata.isWriteBufferLimit() && !client.isWritable()) {
            throw new RpcException("Provider[" + client.getAddress() + "] is not writable now.");
        }

        if ("sync".equalsIgnoreCase(callMethod)) {
            CallbackFuture future = new CallbackFuture("sync", client, request);
            client.write(request, future);
            RpcResponse response = future.waitResponse(request.getTimeout());
            // Message type 3 is a service exception, so its error is passed to
            // RpcClientUtil.enrichException with the client and request before the response is
            // returned.
            if (response.getMessageType() == 3) {
                RpcClientUtil.enrichException(response.getError(), client, request);
            }
            return response;
        } else if ("future".equalsIgnoreCase(callMethod)) {
            CallbackFuture future = new CallbackFuture("future", client, request);
            client.write(request, future);
            ClientContext.getContext().setFuture(future);
        } else if ("callback".equalsIgnoreCase(callMethod)) {
            client.write(request, new ServiceWrapCallback(client, request, metadata.getCallback()));
        } else {
            client.write(request, null);
            Notifications.notify(Event.Events.create("oneway-succeed", invocationContext).get());
        }
        // 异步调用立即返回空结果
        return ResponseFactory.createSuccessResponse(request, null);
    }
}
