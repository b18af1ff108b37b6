/*
 * Declares sending of one call's statistics, keyed by service, method, client and server IP,
 * timestamp and side, and sending of a list of exception records.
 */
package com.prinerel.pegasus.console.service;

import java.util.List;
import java.util.Map;

public interface MoniInfoStoService {

	public void send(String serviceName, String methodName, String clientIp, String serverIp, String timestamp, String[] types, double[] statistics, boolean isClient) throws Exception;
	public void sendExceptions(List<Map<String, String>> exList);
}
