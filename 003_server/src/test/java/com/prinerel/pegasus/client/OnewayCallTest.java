/*
 * Checks that a oneway call returns null at once while the server still runs the method, as its
 * business-succeed event for this service shows.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.Test;

public class OnewayCallTest {

    @Test
    public void returnsAtOnceAndTheServiceRuns() throws Exception {
        int port = TestServers.freePort();
        ServiceRegistry registry = ClientTestSupport.startServer(port, "client-test/oneway");
        try {
            ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/oneway", "127.0.0.1:" + port);
            factory.setCallMethod("oneway");
            factory.init();

            long start = System.currentTimeMillis();
            // The method sleeps 1000 ms, yet the stub returns null without waiting for it.
            assertNull(factory.getStub().sleep(1000));
            // Under 500 ms shows the caller did not wait for the 1000 ms sleep.
            assertTrue(System.currentTimeMillis() - start < 500);
            // the server tells that the business method ran
            assertNotNull(ClientTestSupport.awaitEvent("business-succeed",
                    e -> "client-test/oneway".equals(ClientTestSupport.requestOf(e).getServiceName())));
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            registry.destroy();
        }
    }
}
