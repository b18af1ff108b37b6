/*
 * Example client that calls sayHello on the example server once in each mode: sync, future,
 * callback and oneway. Each call builds a fresh proxy through ProxyBeanFactory with that mode, and
 * the first argument overrides the default address.
 */
package com.prinerel.pegasus.example;

import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.common.RpcException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Calls the example server (first argument, 127.0.0.1:9090) once in each call mode.
 */
public class ClientMain {

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1:9090";

        System.out.println("sync: " + stub(address, "sync", null).sayHello("sync"));

        stub(address, "future", null).sayHello("future");
        // In future mode the stub's return value is ignored; the result is fetched from
        // ClientContext right after the call.
        System.out.println("future: " + ClientContext.getFuture().get());

        final CountDownLatch done = new CountDownLatch(1);
        stub(address, "callback", new ServiceCallback() {
            public void callback(Object result) {
                System.out.println("callback: " + result);
                done.countDown();
            }

            public void serviceException(Throwable e) {
                System.out.println("callback: service exception " + e);
                done.countDown();
            }

            public void frameworkException(RpcException e) {
                System.out.println("callback: failed " + e);
                done.countDown();
            }
        }).sayHello("callback");
        // Waits at most 15 seconds; the latch drops on a result or on either kind of exception.
        done.await(15, TimeUnit.SECONDS);

        stub(address, "oneway", null).sayHello("oneway");
        System.out.println("oneway: sent");
        // Short pause before exit, since the oneway call gets no reply to wait on.
        Thread.sleep(500);
        // Explicit exit ends the JVM even if non-daemon threads remain.
        System.exit(0);
    }

    private static HelloService stub(String address, String callMethod, ServiceCallback callback) {
        ProxyBeanFactory<HelloService> factory = new ProxyBeanFactory<HelloService>();
        factory.setServiceName(ServerMain.HELLO_SERVICE);
        factory.setServiceInterface(HelloService.class.getName());
        factory.setAddresses(address);
        factory.setCallMethod(callMethod);
        factory.setCallback(callback);
        factory.init();
        return factory.getStub();
    }
}
