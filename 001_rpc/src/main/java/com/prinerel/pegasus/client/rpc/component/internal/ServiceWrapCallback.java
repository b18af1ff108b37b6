/*
 * Callback for callback-style calls. callback stores the response and raises an event, and run,
 * invoked separately, dispatches to the user's ServiceCallback. callback must come before run,
 * because run reads the stored response without a null check.
 */
package com.prinerel.pegasus.client.rpc.component.internal;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.util.RpcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * callback调用方式的回调，在回调线程池中调用用户的ServiceCallback
 */
public class ServiceWrapCallback implements RpcCallback {

    private static Logger logger = LoggerFactory.getLogger(ServiceWrapCallback.class);

    private final Client client;

    private final RpcRequest request;

    private final ServiceCallback callback;

    /**
     * Not volatile; run reads it after callback has written it.
     */
    private RpcResponse response;

    public ServiceWrapCallback(Client client, RpcRequest request, ServiceCallback callback) {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void callback(RpcResponse response) {
        this.response = response;
        Notifications.notify(Event.Events.create(response.getMessageType() == 2 ? "callback-succeed-response" : "callback-fail-response", request)
                .setProperty("client", client)
                .setProperty("resp-receive-time", System.currentTimeMillis())
                .setError(response.getError()).get());
    }

    @Override
    public void run() {
        try {
            // Type 2 delivers the return value, type 3 a service exception, and any other type a
            // framework exception wrapped as RpcException.
            if (response.getMessageType() == 2) {
                callback.callback(RpcUtil.denormalize(response.getReturn()));
            } else if (response.getMessageType() == 3) {
                callback.serviceException(response.getError());
            } else {
                Throwable error = response.getError();
                callback.frameworkException(error instanceof RpcException ? (RpcException) error
                        : new RpcException("Remote service call[callback] failed.", error));
            }
        } catch (Throwable e) {
            logger.error("Execute service callback failed.", e);
        }
    }

    @Override
    public Client getClient() {
        return client;
    }
}
