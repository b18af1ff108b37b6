/*
 * Shared helpers for the client tests. startServer returns an initialized registry that the caller
 * must destroy, and factory returns a factory that is not yet initialized. The caller sets the
 * call mode, timeout and other options on that factory, then calls init. awaitEvent polls the
 * recorded events until one matches or time runs out.
 */
package com.prinerel.pegasus.client;

import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.server.DemoServiceImpl;
import com.prinerel.pegasus.server.EventRecorder;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Client tests: a binary server serving DemoService under the given names (one name per test keeps the
 * providers a service's balancer knows apart), stubs, and waiting for recorded events.
 */
final class ClientTestSupport {

    private ClientTestSupport() {
    }

    static ServiceRegistry startServer(int port, String... services) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        for (String service : services) {
            // Each name gets its own DemoServiceImpl instance.
            map.put(service, new DemoServiceImpl());
        }
        ServiceRegistry registry = new ServiceRegistry();
        registry.setServiceTypes("binary");
        registry.setPort(port);
        registry.setServices(map);
        registry.init();
        return registry;
    }

    /**
     * addresses may be null when providers come from a subscription instead.
     */
    static <T> ProxyBeanFactory<T> factory(Class<T> type, String service, String addresses) {
        ProxyBeanFactory<T> factory = new ProxyBeanFactory<T>();
        factory.setServiceName(service);
        factory.setServiceInterface(type.getName());
        factory.setAddresses(addresses);
        return factory;
    }

    static RpcRequest requestOf(Event event) {
        Object source = event.getSource();
        // Any source that is neither type makes the cast throw ClassCastException, so use this
        // only on event types with one of these sources.
        return source instanceof InvocationInvokeContext ? ((InvocationInvokeContext) source).getRequest() : (RpcRequest) source;
    }

    static Event awaitEvent(String type, Predicate<Event> matcher) throws InterruptedException {
        // Checks every 20 ms for up to 10 seconds and returns the first match in recorded order;
        // null after the deadline, which callers assert on or would dereference.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            for (Event event : EventRecorder.EVENTS) {
                // The type is checked first, so the matcher only sees events of that type.
                if (event.getType().equals(type) && matcher.test(event)) {
                    return event;
                }
            }
        }
        return null;
    }
}
