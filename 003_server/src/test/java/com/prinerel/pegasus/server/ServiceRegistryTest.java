package com.prinerel.pegasus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServiceRegistryTest {

    @Test
    public void requestOutlivingItsTimeoutRaisesProcessTimeout() throws Exception {
        int port = TestServers.freePort();
        ServiceRegistry registry = TestServers.start("binary", port, TestServers.freePort(), null);
        try {
            RpcRequest request = BinaryInterfaceTest.request("sleep", new Class<?>[]{long.class}, new Object[]{2500L}, (byte) 2, (byte) 2, 200);
            BinaryInterfaceTest.call(port, request);
            Event event = EventRecorder.await("process-timeout", 3000);
            assertNotNull(event);
            assertEquals(request.getSequence(), ((RpcRequest) event.getSource()).getSequence());
            assertNotNull(event.getProperty("exception"));
        } finally {
            registry.destroy();
        }
    }

    @Test
    public void customizedFiltersRunInTheirPhaseBeforeTheInternalOnes() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> filters =
                new EnumMap<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>>(InvocationProcessFilter.ProcessPhase.class);
        filters.put(InvocationProcessFilter.ProcessPhase.Execute, Collections.<InvocationProcessFilter>singletonList(new InvocationProcessFilter() {
            public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext context) throws Throwable {
                seen.add("execute");
                return "hello".equals(context.getRequest().getMethodName())
                        ? ResponseFactory.createSuccessResponse(context.getRequest(), "intercepted") : handler.handle(context);
            }
        }));
        filters.put(InvocationProcessFilter.ProcessPhase.Before_Write, Collections.<InvocationProcessFilter>singletonList(new InvocationProcessFilter() {
            public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext context) throws Throwable {
                seen.add("before-write");
                RpcResponse response = handler.handle(context);
                seen.add("written " + response.getReturn());
                return response;
            }
        }));
        int port = TestServers.freePort();
        ServiceRegistry registry = TestServers.start("binary", port, TestServers.freePort(), filters);
        try {
            RpcResponse response = BinaryInterfaceTest.call(port, BinaryInterfaceTest.request("hello",
                    new Class<?>[]{String.class}, new Object[]{"x"}, (byte) 2, (byte) 2, 5000));
            assertEquals("intercepted", response.getReturn());
            Thread.sleep(100);
            assertEquals("[before-write, execute, written intercepted]", seen.toString());
        } finally {
            registry.destroy();
        }
    }

    @Test
    public void destroyStopsTheServersAndFreesThePorts() throws Exception {
        int port = TestServers.freePort();
        int httpPort = TestServers.freePort();
        TestServers.start("binary,http", port, httpPort, null).destroy();
        new ServerSocket(port).close();
        new ServerSocket(httpPort).close();
    }
}
