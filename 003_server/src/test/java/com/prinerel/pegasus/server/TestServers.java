package com.prinerel.pegasus.server;

import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TestServers {

    public static final String SERVICE = "http://service.rpc.example/demoService_1.0.0";

    private TestServers() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static ServiceRegistry start(String serviceTypes, int port, int httpPort,
            Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> filters) throws Exception {
        ServiceRegistry registry = new ServiceRegistry();
        registry.setServiceTypes(serviceTypes);
        registry.setPort(port);
        registry.setHttpPort(httpPort);
        registry.setHttpsPort(httpPort);
        registry.setServices(Collections.<String, Object>singletonMap(SERVICE, new DemoServiceImpl()));
        registry.setCustomizedProcessFilters(filters);
        registry.init();
        return registry;
    }
}
