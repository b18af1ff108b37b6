package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.rpc.exception.NetTimeoutException;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SyncCallTest {

    private static final String SERVICE = "client-test/sync";

    private static ServiceRegistry registry;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServers.freePort();
        registry = ClientTestSupport.startServer(port, SERVICE);
        address = "127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        registry.destroy();
    }

    private static <T> T stub(Class<T> type, String serialize, int timeout) {
        ProxyBeanFactory<T> factory = ClientTestSupport.factory(type, SERVICE, address);
        factory.setSerialize(serialize);
        factory.setTimeout(timeout);
        factory.init();
        return factory.getStub();
    }

    @Test
    public void returnsTheResultWithHessianAndJava() {
        for (String serialize : new String[]{"hessian", "java"}) {
            DemoService service = stub(DemoService.class, serialize, 5000);
            assertEquals("hello pegasus", service.hello("pegasus"));
            assertEquals(5, service.add(2, 3));
        }
    }

    @Test
    public void keepsShortByteFloatAndCharArgumentsAndResults() {
        EchoService service = stub(EchoService.class, "hessian", 5000);
        assertEquals((short) 7, service.$echo((short) 7));
        assertEquals((byte) 8, service.$echo((byte) 8));
        assertEquals(1.5f, service.$echo(1.5f), 0f);
        assertEquals('p', service.$echo('p'));
    }

    @Test
    public void rethrowsTheServiceExceptionEnrichedWithTheHost() {
        try {
            stub(DemoService.class, "hessian", 5000).fail("boom");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("boom"));
            assertTrue(e.getMessage().contains("host:" + address));
        }
    }

    @Test(expected = RpcException.class)
    public void failsWithRpcExceptionWhenTheProviderIsDown() throws Exception {
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/sync-down",
                "127.0.0.1:" + TestServers.freePort());
        factory.init();
        factory.getStub().hello("nobody");
    }

    @Test(expected = NetTimeoutException.class)
    public void failsWithNetTimeoutExceptionPastTheTimeout() {
        stub(DemoService.class, "hessian", 300).sleep(2000);
    }
}
