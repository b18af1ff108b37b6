package com.prinerel.pegasus.console.service;

import java.util.List;
import java.util.Map;

public interface MoniInfoStoService {

	public void send(String projectName, String serviceName, String methodName, String consumer, String provider, String[] statiTypes, double[] values, boolean isClient) throws Exception;
	public void sendExceptions(List<Map<String, String>> exList);
}
