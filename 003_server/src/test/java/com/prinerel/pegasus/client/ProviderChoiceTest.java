/*
 * Checks how a stub picks among providers. Two servers both serve three names, and each test uses
 * its own name so their provider state stays apart. The tests cover weights, an address forced for
 * the next call, and failover past a provider that is down. getUsedRemoteAddr reports which
 * provider served the last call.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;

import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProviderChoiceTest {

    private static ServiceRegistry first;
    private static ServiceRegistry second;
    private static String firstAddress;
    private static String secondAddress;

    @BeforeClass
    public static void startServers() throws Exception {
        String[] services = {"client-test/weights", "client-test/forced", "client-test/failover"};
        int port = TestServers.freePort();
        first = ClientTestSupport.startServer(port, services);
        firstAddress = "127.0.0.1:" + port;
        port = TestServers.freePort();
        second = ClientTestSupport.startServer(port, services);
        secondAddress = "127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServers() throws Exception {
        first.destroy();
        second.destroy();
    }

    @Test
    public void everyCallReachesTheProviderWeightedOneNotTheOneWeightedZero() {
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/weights", firstAddress + "," + secondAddress);
        // Weights follow the address order: first weighted 1, second weighted 0.
        factory.setWeights("1,0");
        factory.init();
        // Ten calls, and each one must land on the first provider.
        for (int i = 0; i < 10; i++) {
            factory.getStub().hello("weights");
            assertEquals(firstAddress, ClientContext.getContext().getUsedRemoteAddr());
        }
    }

    @Test
    public void useRemoteAddrForcesTheProvider() {
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/forced", firstAddress + "," + secondAddress);
        factory.init();
        try {
            // Going second, first, second shows the forced address switches both ways.
            for (String address : new String[]{secondAddress, firstAddress, secondAddress}) {
                ClientContext.getContext().setUseRemoteAddr(address);
                assertEquals("hello forced", factory.getStub().hello("forced"));
                assertEquals(address, ClientContext.getContext().getUsedRemoteAddr());
            }
        } finally {
            // Cleared in finally so later calls are not forced to a provider.
            ClientContext.getContext().setUseRemoteAddr(null);
        }
    }

    @Test
    public void failoverRetriesAnotherProviderWhenOneIsDown() throws Exception {
        // weighted 10, the provider that is down is always chosen first
        String down = "127.0.0.1:" + TestServers.freePort();
        // The down address is listed first, so it gets the weight of 10.
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/failover", down + "," + firstAddress);
        factory.setWeights("10,1");
        // With failover, the failed call is retried on the other provider instead of failing.
        factory.setCluster("failover");
        factory.init();
        assertEquals("hello failover", factory.getStub().hello("failover"));
        assertEquals(firstAddress, ClientContext.getContext().getUsedRemoteAddr());
    }
}
