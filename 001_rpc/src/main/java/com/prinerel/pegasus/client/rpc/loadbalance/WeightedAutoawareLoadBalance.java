/*
 * Picks a provider for one service by setting each registered client's in-flight call count from
 * RpcStatsPool against its weight. Clients are added once with a weight and are reconsidered on
 * every select.
 */
package com.prinerel.pegasus.client.rpc.loadbalance;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.statistic.RpcStatsPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个服务的负载均衡: 按权重，在途调用少者优先
 */
public class WeightedAutoawareLoadBalance {

    private final Random random = new Random();

    // 服务提供者 -> 权重
    private final Map<Client, Integer> weights = new ConcurrentHashMap<Client, Integer>();

    public void addClient(Client client, int weight) {
        weights.put(client, weight);
    }

    /**
     * 排除被摘除的、权重为0的及已尝试过的提供者，选(在途调用数+1)/权重最小者，相同时随机选一个
     */
    public Client select(List<Client> excluded) {
        List<Client> candidates = new ArrayList<Client>();
        float minLoad = Float.MAX_VALUE;
        for (Map.Entry<Client, Integer> entry : weights.entrySet()) {
            Client client = entry.getKey();
            if (!client.isActive() || entry.getValue() <= 0 || excluded.contains(client)) {
                continue;
            }
            // Adding 1 keeps weight meaningful when nothing is in flight: with 0 in flight,
            // weights 2 and 4 give loads 0.5 and 0.25, so the heavier client wins.
            float load = (RpcStatsPool.getFlow(client.getAddress()) + 1) / (float) entry.getValue();
            if (load < minLoad) {
                minLoad = load;
                candidates.clear();
            }
            if (load == minLoad) {
                candidates.add(client);
            }
        }
        // Returns null when every client was skipped; ties are broken uniformly at random.
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }
}
