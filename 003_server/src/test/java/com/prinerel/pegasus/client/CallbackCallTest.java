/*
 * Checks callback-mode calls: a stub with a 500 ms timeout hands each outcome to a callback that
 * turns it into a string in a shared queue. Every test makes one call and polls that queue for up
 * to five seconds, expecting the result, the service's exception or the framework's timeout. The
 * queue is emptied before each test, so a poll starts with no outcomes left from earlier tests.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;

import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallbackCallTest {

    /**
     * Static and blocking because the callback adds from a thread other than the test thread that
     * polls.
     */
    private static final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

    private static ServiceRegistry registry;
    private static DemoService service;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServers.freePort();
        registry = ClientTestSupport.startServer(port, "client-test/callback");
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/callback", "127.0.0.1:" + port);
        factory.setCallMethod("callback");
        // The 500 ms timeout is well below the 3000 ms sleep, so that call ends in
        // frameworkException.
        factory.setTimeout(500);
        factory.setCallback(new ServiceCallback() {
            public void callback(Object result) {
                outcomes.add("callback " + result);
            }

            public void serviceException(Throwable e) {
                // Only the simple class name is recorded, which is what the assertions compare.
                outcomes.add("serviceException " + e.getClass().getSimpleName());
            }

            public void frameworkException(RpcException e) {
                outcomes.add("frameworkException " + e.getClass().getSimpleName());
            }
        });
        // The stub can only be taken after init has run on the configured factory.
        factory.init();
        service = factory.getStub();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        registry.destroy();
    }

    @Before
    public void forgetOutcomes() {
        outcomes.clear();
    }

    @Test
    public void receivesTheResult() throws Exception {
        service.hello("callback");
        // poll returns null if nothing arrives in five seconds, which fails the comparison.
        assertEquals("callback hello callback", outcomes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void receivesTheServiceException() throws Exception {
        service.fail("boom");
        assertEquals("serviceException IllegalStateException", outcomes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void receivesNetTimeoutExceptionOnATimeout() throws Exception {
        // Sleeps 3000 ms against the 500 ms timeout, so the callback gets NetTimeoutException.
        service.sleep(3000);
        assertEquals("frameworkException NetTimeoutException", outcomes.poll(5, TimeUnit.SECONDS));
    }
}
