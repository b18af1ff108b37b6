/*
 * Stand-in for the maker's statistics collect server (aries): the service the Pegasus console
 * sends its per-minute statistics and recent exceptions to.
 */
package com.prinerel.aries.inbound;

import java.util.List;
import java.util.Map;

public interface PegasusStatCollectService {

    /**
     * One minute of statistics of a service method.
     *
     * @param timestamp yyyyMMddHHmm
     * @param types     names of the statistics (e.g. client.total), one per value
     * @param values    the statistics, in the order of types
     */
    void send(boolean isClient, String environment, String serviceName, String methodName, String clientIp,
              String serverIp, String timestamp, String[] types, double[] values);

    /**
     * Recent exceptions: each map has isClient, service, method, exceptionType, clientIp, serverIp,
     * occurTime and message.
     */
    void sendExceptions(String environment, List<Map<String, String>> exceptions);
}
