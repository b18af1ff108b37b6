/*
 * Holds the current request's source IP per thread; it stays set until overwritten and reads null
 * before any set.
 */
package com.prinerel.pegasus.server.rpc.support;

/**
 * 服务端线程上下文: 当前请求的来源IP
 */
public class ServerContext {

    private static final ThreadLocal<String> REQUEST_IP = new ThreadLocal<String>();

    public static void setRequestIP(String requestIP) {
        REQUEST_IP.set(requestIP);
    }

    public static String getRequestIP() {
        return REQUEST_IP.get();
    }
}
