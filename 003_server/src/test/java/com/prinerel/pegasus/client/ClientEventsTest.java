/*
 * Makes calls in each call mode and finds the event each one raised among the recorded events,
 * checking the source and properties a listener reads. Every stub comes from stub() against one
 * server started for the class, and OF_SERVICE keeps out events raised for other service names.
 * Response events must come from an RpcRequest and carry the client and its receive time. The
 * oneway and invoke-failed events come from an InvocationInvokeContext instead. The last test aims
 * a stub at a port with nothing listening to raise invoke-failed.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.rpc.exception.NetTimeoutException;
import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The events the console's client listeners count, with the sources and properties they read.
 */
public class ClientEventsTest {

    private static final String SERVICE = "client-test/events";

    /**
     * requestOf accepts either source kind, so this filter fits response events and
     * context-sourced events alike.
     */
    private static final Predicate<Event> OF_SERVICE = e -> SERVICE.equals(ClientTestSupport.requestOf(e).getServiceName());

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

    /**
     * A new factory per call lets each test pick its call mode and timeout; callback stays null
     * outside callback mode.
     */
    private static DemoService stub(String callMethod, int timeout, ServiceCallback callback) {
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, SERVICE, address);
        factory.setCallMethod(callMethod);
        factory.setTimeout(timeout);
        factory.setCallback(callback);
        factory.init();
        return factory.getStub();
    }

    private static void assertRespondedBy(Event event) {
        assertNotNull(event);
        assertTrue(event.getSource() instanceof RpcRequest);
        assertEquals(address, ((Client) event.getProperty("client")).getAddress());
        // The response cannot arrive before its request was created; the Long cast fails if the
        // property is missing.
        assertTrue((Long) event.getProperty("resp-receive-time") >= ((RpcRequest) event.getSource()).getCreateMillisTime());
    }

    @Test
    public void syncCallsRaiseSucceedAndFailResponses() throws Exception {
        // The 300 ms timeout is below the 2000 ms sleep, so the third call times out.
        DemoService service = stub("sync", 300, null);
        service.hello("events");
        Event succeed = ClientTestSupport.awaitEvent("sync-succeed-response", OF_SERVICE);
        assertRespondedBy(succeed);
        // For a sync call the send time recorded on the event equals the request's creation time.
        assertEquals(((RpcRequest) succeed.getSource()).getCreateMillisTime(), succeed.getProperty("req-send-time"));

        try {
            service.fail("boom");
            fail();
        } catch (IllegalStateException expected) {
        }
        // Both failing calls raise sync-fail-response, so the predicate also matches the exception
        // type to tell them apart.
        assertRespondedBy(ClientTestSupport.awaitEvent("sync-fail-response",
                OF_SERVICE.and(e -> e.getProperty("exception") instanceof IllegalStateException)));

        try {
            // The timeout reaches the caller as NetTimeoutException.
            service.sleep(2000);
            fail();
        } catch (NetTimeoutException expected) {
        }
        assertRespondedBy(ClientTestSupport.awaitEvent("sync-fail-response",
                OF_SERVICE.and(e -> e.getProperty("exception") instanceof NetTimeoutException)));
    }

    @Test
    public void asynchronousCallsRaiseTheirEvents() throws Exception {
        stub("future", 5000, null).hello("future");
        // Waiting for the result first means the response, and so its event, has arrived.
        ClientContext.getFuture().get();
        assertRespondedBy(ClientTestSupport.awaitEvent("future-succeed-response", OF_SERVICE));

        // The callback does nothing; only the event it triggers is checked.
        stub("callback", 5000, new ServiceCallback() {
            public void callback(Object result) {
            }

            public void serviceException(Throwable e) {
            }

            public void frameworkException(RpcException e) {
            }
        }).hello("callback");
        assertRespondedBy(ClientTestSupport.awaitEvent("callback-succeed-response", OF_SERVICE));

        stub("oneway", 5000, null).hello("oneway");
        // This event's source is an InvocationInvokeContext, not an RpcRequest, so
        // assertRespondedBy would not fit; only its client address is checked.
        Event oneway = ClientTestSupport.awaitEvent("oneway-succeed", OF_SERVICE);
        assertEquals(address, ((InvocationInvokeContext) oneway.getSource()).getClient().getAddress());
    }

    @Test
    public void aCallThatFailsRaisesInvokeFailed() throws Exception {
        // A free port with no server started on it, so the call fails.
        String down = "127.0.0.1:" + TestServers.freePort();
        ProxyBeanFactory<DemoService> factory = ClientTestSupport.factory(DemoService.class, "client-test/events-down", down);
        factory.init();
        try {
            factory.getStub().hello("nobody");
            fail();
        } catch (RpcException expected) {
        }
        Event failed = ClientTestSupport.awaitEvent("invoke-failed",
                e -> "client-test/events-down".equals(ClientTestSupport.requestOf(e).getServiceName()));
        assertEquals(down, ((InvocationInvokeContext) failed.getSource()).getClient().getAddress());
        assertTrue(failed.getProperty("exception") instanceof RpcException);
    }
}
