/*
 * Keeps one Client per provider address and one load balance per service name, and runs a
 * heartbeat thread that marks providers inactive or active again. subscribeClients reads the
 * provider list from local config and hands each entry to registeClient. registeClient creates and
 * connects a Client the first time an address appears and adds it to the service's load balance,
 * so registerLoadBalance must already have run for that service. init starts the heartbeat thread.
 * Each second it sends every client a heartbeat whose callback records whether it was answered,
 * and changes of state raise "server-dead" or "server-revive" events.
 */
package com.prinerel.pegasus.client.remoting;

import com.prinerel.orion.config.local.LocalConfig;
import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.client.rpc.loadbalance.WeightedAutoawareLoadBalance;
import com.prinerel.pegasus.common.Initializable;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.DefaultRequest;
import com.prinerel.pegasus.common.thread.PegasusThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务提供者管理: 每个地址一个连接，每个服务一个负载均衡，心跳检测提供者存活
 */
public class ClientManager implements Initializable {

    private static Logger logger = LoggerFactory.getLogger(ClientManager.class);

    private static ThreadFactory threadFactory = new PegasusThreadFactory("pegasus-heartbeat-client-");

    // 心跳间隔，单位ms
    private static final int HEARTBEAT_INTERVAL = 1000;

    // 连续未响应的心跳数达到此值时摘除提供者
    private static final int HEARTBEAT_DEAD_THRESHOLD = 3;

    private final RemoteInvocationRepository repository;

    // 地址 -> 连接
    private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();

    // 服务名 -> 负载均衡
    private final ConcurrentMap<String, WeightedAutoawareLoadBalance> loadBalances = new ConcurrentHashMap<String, WeightedAutoawareLoadBalance>();

    public ClientManager(RemoteInvocationRepository repository) {
        this.repository = repository;
    }

    @Override
    public void init() throws Exception {
        // Each call starts another heartbeat thread with its own HeartbeatTask state.
        threadFactory.newThread(new HeartbeatTask()).start();
    }

    public void registerLoadBalance(String serviceName, WeightedAutoawareLoadBalance loadBalance) {
        // putIfAbsent keeps the first load balance registered for a service; later ones are
        // dropped.
        loadBalances.putIfAbsent(serviceName, loadBalance);
    }

    public WeightedAutoawareLoadBalance getLoadBalance(String serviceName) {
        return loadBalances.get(serviceName);
    }

    public Client getClient(String address) {
        return clients.get(address);
    }

    /**
     * synchronized so two services registering the same address share one Client. A failed connect
     * is only logged, so the unconnected client is still added and the heartbeat retries the
     * connection.
     */
    public synchronized void registeClient(String serviceName, String address, int weight) {
        Client client = clients.get(address);
        if (client == null) {
            client = new Client(address, repository);
            client.connect();
            clients.put(address, client);
        }
        // Throws NullPointerException when no load balance was registered for serviceName.
        loadBalances.get(serviceName).addClient(client, weight);
        logger.info("Provider[" + address + "] with weight[" + weight + "] registered for service[" + serviceName + "].");
    }

    /**
     * 从配置中订阅服务提供者，格式: ip:port[:weight],...
     */
    public void subscribeClients(String serviceName) {
        String providers = LocalConfig.getInstance().getProperty(serviceName);
        if (StringUtils.isBlank(providers)) {
            throw new RpcException("No provider of service[" + serviceName + "] is configured.");
        }
        for (String provider : providers.split(",")) {
            String[] parts = provider.trim().split(":");
            registeClient(serviceName, parts[0] + ":" + parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
        }
    }

    private class HeartbeatTask implements Runnable {

        // 每个提供者最近一次的心跳
        private final Map<Client, HeartbeatCallback> heartbeats = new HashMap<Client, HeartbeatCallback>();

        @Override
        public void run() {
            // The sleep sits in finally so a failing round still waits a second; restoring the
            // interrupt flag makes the while condition end the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    for (Client client : clients.values()) {
                        heartbeat(client);
                    }
                } catch (Exception e) {
                    logger.error("Check providers with heartbeat failed.", e);
                } finally {
                    try {
                        Thread.sleep(HEARTBEAT_INTERVAL);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Failures are counted from the previous round's callback. Trace for a silent provider:
         * round 1 sends with 0, rounds 2, 3 and 4 compute 1, 2 and 3, and round 4 marks it
         * inactive. One answered heartbeat resets the count to 0, and if the client was inactive
         * it is revived.
         */
        private void heartbeat(Client client) {
            HeartbeatCallback last = heartbeats.get(client);
            int failures = (last == null || last.answered) ? 0 : last.failures + 1;
            if (last != null && last.answered && !client.isActive()) {
                client.setActive(true);
                logger.info("Provider[" + client.getAddress() + "] revived.");
                Notifications.notify(Event.Events.create("server-revive", client.getAddress()).get());
            } else if (failures >= HEARTBEAT_DEAD_THRESHOLD && client.isActive()) {
                client.setActive(false);
                logger.warn("Provider[" + client.getAddress() + "] is dead, picked off.");
                Notifications.notify(Event.Events.create("server-dead", client.getAddress())
                        .setProperty("server-is-pickoff", true).get());
            }

            // The new callback is stored before sending, so if connect or write throws, it stays
            // unanswered and counts as a failure in the next round.
            HeartbeatCallback callback = new HeartbeatCallback(client, failures);
            heartbeats.put(client, callback);
            try {
                // Reconnects when the channel is down; a failing connect can hold this thread for
                // up to 3000 ms and delay the other providers' heartbeats.
                client.connect();
                // 消息类型1: 心跳
                RpcRequest request = new DefaultRequest(null, null, null, null, (byte) 2, (byte) 1, HEARTBEAT_INTERVAL);
                request.setCallType(1);
                // Throws when the client is not connected; that is caught below and the callback
                // stays unanswered.
                client.write(request, callback);
            } catch (Exception e) {
                logger.debug("Send heartbeat to provider[" + client.getAddress() + "] failed.", e);
            }
        }
    }

    private static class HeartbeatCallback implements RpcCallback {

        private final Client client;

        // 此前连续未响应的心跳数
        private final int failures;

        /**
         * volatile because the response thread writes it and the heartbeat thread reads it.
         */
        private volatile boolean answered = false;

        HeartbeatCallback(Client client, int failures) {
            this.client = client;
            this.failures = failures;
        }

        @Override
        public void callback(RpcResponse response) {
            // Only a response of message type 1 counts; any other type, including a failure
            // response, leaves it false.
            answered = response.getMessageType() == 1;
        }

        @Override
        public void run() {
        }

        @Override
        public Client getClient() {
            return client;
        }
    }
}
