/*
 * Checks that a provider whose server stops is marked dead and picked off. Calls then fail with no
 * available provider. When a server starts again on the same port, a server-revive event follows
 * and calls succeed again.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.Test;

public class ServerStatusTest {

    @Test
    public void aProviderThatStopsAnsweringHeartbeatsIsPickedOffAndRevivesWhenBack() throws Exception {
        int port = TestServers.freePort();
        final String address = "127.0.0.1:" + port;
        ServiceRegistry registry = ClientTestSupport.startServer(port, "client-test/status");
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/status", address);
        factory.init();
        DemoService service = factory.getStub();
        assertEquals("hello status", service.hello("status"));

        // Stopping the server is what makes its heartbeats stop being answered.
        registry.destroy();
        // For these status events the source is the address string, not a request.
        Event dead = ClientTestSupport.awaitEvent("server-dead", e -> address.equals(e.getSource()));
        assertNotNull(dead);
        assertEquals(Boolean.TRUE, dead.getProperty("server-is-pickoff"));
        try {
            service.hello("nobody");
            fail();
        } catch (RpcException e) {
            // The only provider was picked off, so no provider is left.
            assertEquals("No available provider of service[client-test/status].", e.getMessage());
        }

        // Same port and name, so the client sees the same address come back.
        registry = ClientTestSupport.startServer(port, "client-test/status");
        try {
            assertNotNull(ClientTestSupport.awaitEvent("server-revive", e -> address.equals(e.getSource())));
            assertEquals("hello again", service.hello("again"));
        } finally {
            // Destroys the restarted server; the first was already destroyed above.
            registry.destroy();
        }
    }
}
