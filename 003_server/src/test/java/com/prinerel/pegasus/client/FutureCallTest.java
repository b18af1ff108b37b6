/*
 * Checks future-mode calls. The stub returns null at once and the result is read through
 * ClientContext.getFuture(). A second call made before that future is taken is refused with an
 * RpcException.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FutureCallTest {

    private static ServiceRegistry registry;
    private static DemoService service;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServers.freePort();
        registry = ClientTestSupport.startServer(port, "client-test/future");
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/future", "127.0.0.1:" + port);
        factory.setCallMethod("future");
        factory.init();
        service = factory.getStub();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        registry.destroy();
    }

    @Test
    public void getFutureGivesTheResult() throws Exception {
        // In future mode the stub returns null; the real value "hello future" comes from the
        // future.
        assertNull(service.hello("future"));
        assertEquals("hello future", ClientContext.getFuture().get());
    }

    @Test
    public void aSecondCallBeforeGetFutureFails() {
        // This call's future is never taken, so the next call is refused.
        service.hello("first");
        try {
            service.hello("second");
            fail();
        } catch (RpcException e) {
            assertEquals("You must call \"ClientContext.getFuture()\" before second service call if you are using future mode.", e.getMessage());
        }
    }
}
