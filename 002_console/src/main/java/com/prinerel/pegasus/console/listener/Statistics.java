/*
 * Key for grouping call statistics by service, method, client IP, server IP, side and an optional
 * exception type. equals and hashCode use exactly these six fields, so instances can serve as map
 * keys. The occurrence time is stamped at construction and plays no part in comparison.
 * getIngoreExceptionStatistics gives a copy without the exception type, so counts for different
 * exceptions merge under one key.
 */
package com.prinerel.pegasus.console.listener;

import com.prinerel.pegasus.console.util.DateUtils;

/**
 * 统计维度：服务、方法、客户端IP、服务端IP、是否客户端、异常类型；
 * 发生时间只作记录，不参与equals/hashCode
 */
public class Statistics {

	private final String service;
	private final String method;
	private final String clientIp;
	private final String serverIp;
	private final boolean isClient;
	/**
	 * The only mutable dimension; it feeds hashCode, so set it before the instance is stored as a
	 * hash key, or the entry can no longer be found.
	 */
	private String exceptionType;
	private final String occurTime;

	public Statistics(String service, String method, String clientIp, String serverIp, boolean isClient) {
		this.service = service;
		this.method = method;
		this.clientIp = clientIp;
		this.serverIp = serverIp;
		this.isClient = isClient;
		this.occurTime = DateUtils.getCurrenFormatTimestamp("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 去掉异常类型的统计维度，用于调用次数、耗时的统计
	 */
	public Statistics getIngoreExceptionStatistics() {
		// The copy gets a fresh occurrence time and a null exception type.
		return new Statistics(service, method, clientIp, serverIp, isClient);
	}

	/**
	 * 页面显示用的方法名: 服务名最后一段.方法名
	 */
	public String getFriendlyMethodName() {
		// Keeps only the text after the last slash; e.g. service "a/b/Hello" and method "say" give
		// "Hello.say", while a null service gives ".say".
		String name = service == null ? "" : service;
		int index = name.lastIndexOf('/');
		if (index >= 0) {
			name = name.substring(index + 1);
		}
		return name + "." + method;
	}

	public String getService() {
		return service;
	}

	public String getMethod() {
		return method;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public boolean isClient() {
		return isClient;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getOccurTime() {
		return occurTime;
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + (service == null ? 0 : service.hashCode());
		result = 31 * result + (method == null ? 0 : method.hashCode());
		result = 31 * result + (clientIp == null ? 0 : clientIp.hashCode());
		result = 31 * result + (serverIp == null ? 0 : serverIp.hashCode());
		// The same constants that Boolean.hashCode uses for true and false.
		result = 31 * result + (isClient ? 1231 : 1237);
		result = 31 * result + (exceptionType == null ? 0 : exceptionType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Statistics)) {
			return false;
		}
		Statistics other = (Statistics) obj;
		return isClient == other.isClient && eq(service, other.service) && eq(method, other.method)
				&& eq(clientIp, other.clientIp) && eq(serverIp, other.serverIp)
				&& eq(exceptionType, other.exceptionType);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
