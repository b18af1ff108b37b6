/*
 * Tracks in-flight remote calls by sequence number until a response arrives or they time out.
 * Callers put an invocation before sending, and receiveResponse removes it when the matching
 * response returns and delivers it to the call's callback. A background thread started by init()
 * sweeps the same map about once per second and drops calls past their deadline. Both paths claim
 * an invocation through the map's remove, so whichever removes it first handles it and the other
 * skips it.
 */
package com.prinerel.pegasus.client.rpc.support;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.client.rpc.component.internal.ServiceWrapCallback;
import com.prinerel.pegasus.client.rpc.statistic.RpcStatsPool;
import com.prinerel.pegasus.common.Initializable;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.exception.NetTimeoutException;
import com.prinerel.pegasus.common.thread.PegasusThreadFactory;
import com.prinerel.pegasus.common.thread.PegasusThreadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程服务调用仓库实现
 *
 */
public class RemoteInvocationRepositoryImpl implements RemoteInvocationRepository, Initializable {

    private static Logger logger = LoggerFactory.getLogger(RemoteInvocationRepositoryImpl.class);

    /**
     * Both this factory and the callback pool are static, so every repository instance shares
     * them. The pool queues up to 50 tasks and uses the caller-runs policy when it rejects work.
     */
    private static ThreadFactory threadFactory = new PegasusThreadFactory("pegasus-request-timeoutchecker-client-");
    // 服务调用回调线程池
    private static PegasusThreadpool serviceCallbackPool = new PegasusThreadpool("pegasus-service-callback-executor-",
            20, 100,
            10L, new LinkedBlockingQueue<Runnable>(50),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Keyed by request sequence. Callers, response delivery and the checker thread all touch this
     * map concurrently.
     */
    private Map<Long, RemoteInvocationBean> invocations = new ConcurrentHashMap<Long, RemoteInvocationBean>();

    /**
     * Replaceable through setTimeoutChecker, but only before init, since init starts whatever
     * runnable is set at that moment.
     */
    private Runnable timeoutChecker = new InvocationTimeoutChecker();

    @Override
    public void put(long sequence, RemoteInvocationBean invocation) {
        invocations.put(sequence, invocation);
    }

    @Override
    public void remove(long sequence) {
        invocations.remove(sequence);
    }

    @Override
    public void receiveResponse(RpcResponse response) {
        // Using remove rather than get claims the invocation, so a response arriving after a
        // timeout sweep finds nothing and only logs a warning.
        RemoteInvocationBean invocationBean = invocations.remove(response.getSequence());
        if (invocationBean != null) {
            RpcRequest request = invocationBean.request;
            RpcCallback callback = invocationBean.callback;

            if (callback != null) {
                Client client = callback.getClient();
                if (client != null)
                    RpcStatsPool.flowOut(request, client.getAddress());

                // The response is handed to the callback before it runs. ServiceWrapCallback
                // instances run on the shared pool, where a rejected task makes this delivering
                // thread run it itself; other callbacks run inline here.
                callback.callback(response);
                if (callback instanceof ServiceWrapCallback) {
                    serviceCallbackPool.execute(callback);
                } else {
                    callback.run();
                }
            }
        } else {
            logger.warn("No request for response:" + response.getSequence() + ", maybe it's oneway's fail response.");
        }
    }

    public void setTimeoutChecker(Runnable timeoutChecker) {
        this.timeoutChecker = timeoutChecker;
    }

    @Override
    public void init() throws Exception {
        // Each call starts one more checker thread, which runs until interrupted.
        threadFactory.newThread(timeoutChecker).start();
    }

    private class InvocationTimeoutChecker implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long currentTime = System.currentTimeMillis();
                    for (Long sequence : invocations.keySet()) {
                        RemoteInvocationBean invocationBean = invocations.get(sequence);
                        if (invocationBean == null)
                            continue;
                        // A call expires once creation time plus timeout is earlier than now. For
                        // example, a call created at 10000 ms with timeout 15000 is removed by the
                        // first sweep after 25000 ms, so expiry can lag by about a second. A
                        // non-null remove guarantees a response has not already claimed it.
                        RpcRequest request = invocationBean.request;
                        // remove timeout invocations
                        if (request.getCreateMillisTime() + request.getTimeout() < currentTime
                                && invocations.remove(sequence) != null) {
                            // Only ServiceWrapCallback callers learn of the timeout, through a
                            // synthesized NetTimeoutException response run on the pool. Other
                            // callbacks are just dropped from the map and logged.
                            RpcCallback callback = invocationBean.callback;
                            if ((callback != null) && (callback.getClient() != null)) {
                                RpcStatsPool.flowOut(request, callback.getClient().getAddress());
                            }

                            // 需要特殊处理callback模式下，向上层抛出超时异常
                            if (callback instanceof ServiceWrapCallback) {
                                // 快速提交一个超时异常响应
                                callback.callback(ResponseFactory.createThrowableResponse(sequence, request.getSerialize(),
                                        new NetTimeoutException("Remote service call[callback] timeout.")));
                                serviceCallbackPool.execute(callback);
                            }

                            logger.warn("Remove timeout remote call[" + request.getServiceName() + "." + request.getMethodName() + ", seq: " + sequence + "].");
                        }
                    }
                } catch (Exception e) {
                    logger.error("Check timeout remote call failed.", e);
                } finally {
                    try {
                        // Sleeping in finally paces sweeps at about one second even after a failed
                        // pass. An interrupt during sleep is restored so the loop condition ends
                        // the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
