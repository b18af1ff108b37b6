/*
 * Stand-in for the maker's statistics collect server (aries): an implementation that logs what
 * it receives and keeps it in memory.
 */
package com.prinerel.aries.inbound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PegasusStatCollectServiceImpl implements PegasusStatCollectService {

    private static final Logger logger = LoggerFactory.getLogger(PegasusStatCollectServiceImpl.class);

    private final List<Map<String, Object>> stats = new CopyOnWriteArrayList<Map<String, Object>>();

    private final List<Map<String, String>> exceptions = new CopyOnWriteArrayList<Map<String, String>>();

    @Override
    public void send(boolean isClient, String environment, String serviceName, String methodName, String clientIp,
                     String serverIp, String timestamp, String[] types, double[] values) {
        Map<String, Object> stat = new LinkedHashMap<String, Object>();
        stat.put("isClient", isClient);
        stat.put("environment", environment);
        stat.put("service", serviceName);
        stat.put("method", methodName);
        stat.put("clientIp", clientIp);
        stat.put("serverIp", serverIp);
        stat.put("timestamp", timestamp);
        if (types != null && values != null) {
            for (int i = 0; i < types.length && i < values.length; i++) {
                stat.put(types[i], values[i]);
            }
        }
        stats.add(stat);
        logger.info("Received statistics: {}", stat);
    }

    @Override
    public void sendExceptions(String environment, List<Map<String, String>> exceptions) {
        if (exceptions == null) {
            return;
        }
        for (Map<String, String> exception : exceptions) {
            Map<String, String> copy = new LinkedHashMap<String, String>(exception);
            copy.put("environment", environment);
            this.exceptions.add(copy);
            logger.info("Received exception: {} {}.{} at {}", copy.get("exceptionType"), copy.get("service"),
                    copy.get("method"), copy.get("occurTime"));
        }
    }

    /**
     * The statistics received: each map has isClient, environment, service, method, clientIp,
     * serverIp, timestamp and one entry per statistics type (e.g. client.total -> 3.0).
     */
    public List<Map<String, Object>> getStats() {
        return new ArrayList<Map<String, Object>>(stats);
    }

    /**
     * The exceptions received, each with its environment.
     */
    public List<Map<String, String>> getExceptions() {
        return new ArrayList<Map<String, String>>(exceptions);
    }
}
