package com.prinerel.pegasus.example;

import com.prinerel.aries.inbound.PegasusStatCollectServiceImpl;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the example server: the hello service and the aries collect stand-in,
 * on the binary port (first argument, 9090) and the HTTP-JSON port (second argument, port + 1000).
 */
public class ServerMain {

    public static final String HELLO_SERVICE = "http://service.rpc.example/helloService_1.0.0";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1000;

        Map<String, Object> services = new HashMap<String, Object>();
        services.put(HELLO_SERVICE, new HelloServiceImpl());
        services.put("http://service.prinerel.com/ariesInboundService/pegasusStatCollectService_1.0.0",
                new PegasusStatCollectServiceImpl());

        ServiceRegistry registry = new ServiceRegistry();
        registry.setPort(port);
        registry.setHttpPort(httpPort);
        registry.setServices(services);
        registry.init();
        System.out.println("server: binary port " + port + ", http-json port " + httpPort);
        Thread.currentThread().join();
    }
}
