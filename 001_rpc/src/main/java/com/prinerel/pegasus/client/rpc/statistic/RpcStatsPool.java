/*
 * Keeps a process-wide count of in-flight calls per provider address. flowIn raises it, flowOut
 * lowers it and getFlow reads it, so every flowIn needs a matching flowOut.
 */
package com.prinerel.pegasus.client.rpc.statistic;

import com.prinerel.pegasus.common.remoting.RpcRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 调用流量统计: 每个服务提供者地址上在途的调用数
 */
public class RpcStatsPool {

    private static ConcurrentMap<String, AtomicInteger> flows = new ConcurrentHashMap<String, AtomicInteger>();

    public static void flowIn(RpcRequest request, String address) {
        getFlowCounter(address).incrementAndGet();
    }

    public static void flowOut(RpcRequest request, String address) {
        getFlowCounter(address).decrementAndGet();
    }

    public static int getFlow(String address) {
        return getFlowCounter(address).get();
    }

    private static AtomicInteger getFlowCounter(String address) {
        AtomicInteger flow = flows.get(address);
        // putIfAbsent followed by a second get makes concurrent first callers share one counter
        // rather than overwrite each other's.
        if (flow == null) {
            flows.putIfAbsent(address, new AtomicInteger());
            flow = flows.get(address);
        }
        return flow;
    }
}
