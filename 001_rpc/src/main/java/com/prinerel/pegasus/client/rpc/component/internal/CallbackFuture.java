/*
 * Callback for sync and future calls. callback stores the first response, wakes waiters and raises
 * an event. waitResponse blocks up to a timeout and, if nothing arrived, ends the call itself with
 * a timeout response through the same callback path. get then turns the stored response into a
 * return value or an RpcException.
 */
package com.prinerel.pegasus.client.rpc.component.internal;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.async.ServiceFuture;
import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.client.rpc.support.RpcClientUtil;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.exception.NetTimeoutException;
import com.prinerel.pegasus.common.util.RpcUtil;

/**
 * sync与future调用方式的回调: 等待响应，超时则以超时异常响应结束
 */
public class CallbackFuture implements RpcCallback, ServiceFuture {

    // 调用方式: sync或future
    private final String callMethod;

    private final Client client;

    private final RpcRequest request;

    private volatile RpcResponse response;

    public CallbackFuture(String callMethod, Client client, RpcRequest request) {
        this.callMethod = callMethod;
        this.client = client;
        this.request = request;
    }

    @Override
    public void callback(RpcResponse response) {
        synchronized (this) {
            // The first response wins: a real response after a timeout, or a timeout after a
            // response, is ignored and raises no second event.
            if (this.response != null) {
                return;
            }
            this.response = response;
            // Wakes threads blocked in waitResponse.
            notifyAll();
        }
        // Raised outside the lock. For a sync call, message type 2 gives "sync-succeed-response";
        // any other type gives "sync-fail-response".
        Notifications.notify(Event.Events.create(callMethod + (response.getMessageType() == 2 ? "-succeed-response" : "-fail-response"), request)
                .setProperty("client", client)
                .setProperty("req-send-time", request.getCreateMillisTime())
                .setProperty("resp-receive-time", System.currentTimeMillis())
                .setError(response.getError()).get());
    }

    @Override
    public void run() {
        // 响应已在callback中处理
    }

    @Override
    public Client getClient() {
        return client;
    }

    public RpcResponse waitResponse(long timeoutMillis) throws InterruptedException {
        // The deadline loop covers spurious or early wakeups: with 500 ms, a wakeup at 200 ms
        // without a response waits about 300 ms more. A timeout of 0 or less does not wait at all.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            for (long left = timeoutMillis; response == null && left > 0; left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
            if (response != null) {
                return response;
            }
        }
        // A real response may win the race inside callback, so the method returns the stored
        // response, not necessarily the timeout one built here.
        callback(ResponseFactory.createThrowableResponse(request.getSequence(), request.getSerialize(),
                new NetTimeoutException(RpcClientUtil.enrichErrorMsg("Remote service call[" + callMethod + "] timeout", client, request))));
        return response;
    }

    @Override
    public Object get() throws InterruptedException {
        return get(request.getTimeout());
    }

    @Override
    public Object get(long timeoutMillis) throws InterruptedException {
        RpcResponse response = waitResponse(timeoutMillis);
        // Message type 2 is the success case, as in the event name; every other type ends in an
        // exception.
        if (response.getMessageType() == 2) {
            return RpcUtil.denormalize(response.getReturn());
        }
        Throwable error = response.getError();
        // Errors that are not RpcException are wrapped, and the message says "future" even for
        // sync calls.
        throw error instanceof RpcException ? (RpcException) error : new RpcException("Remote service call[future] failed.", error);
    }
}
