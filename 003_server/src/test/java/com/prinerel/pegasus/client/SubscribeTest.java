/*
 * Checks subscribed stubs, which take no addresses and get their providers from the config. A name
 * with a configured provider calls through, and a name without one fails at init.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.Test;

public class SubscribeTest {

    private static ProxyBeanFactory<DemoService> subscriber(String service) {
        // Addresses are null: providers come only from the subscription.
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, service, null);
        factory.setSubscribe(true);
        return factory;
    }

    @Test
    public void takesTheProvidersFromTheOrionConfig() throws Exception {
        int port = TestServers.freePort();
        ServiceRegistry registry = ClientTestSupport.startServer(port, "client-test/subscribe");
        // LocalConfig reads system properties over orion.properties
        System.setProperty("client-test/subscribe", "127.0.0.1:" + port + ":1");
        try {
            ProxyBeanFactory<DemoService> factory = subscriber("client-test/subscribe");
            factory.init();
            assertEquals("hello subscriber", factory.getStub().hello("subscriber"));
        } finally {
            // The property and the server are cleared in finally so other tests do not see them.
            System.clearProperty("client-test/subscribe");
            registry.destroy();
        }
    }

    @Test
    public void refusesAServiceWithoutProvidersInTheConfig() {
        try {
            subscriber("client-test/subscribe-none").init();
            fail();
        } catch (RpcException e) {
            // The message is on the cause of the exception thrown from init.
            assertEquals("No provider of service[client-test/subscribe-none] is configured.", e.getCause().getMessage());
        }
    }
}
