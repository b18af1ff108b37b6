/*
 * Keeps one Netty connection to a provider at "ip:port" and sends requests over it. The
 * constructor parses the address and builds a bootstrap whose pipeline decoder, encoder and
 * handler all report into the same repository. connect must have succeeded before write, which
 * throws otherwise. write stamps each request with a sequence and registers requests that carry a
 * callback under that sequence, and a failed write is turned into a failure response through the
 * repository. The active flag is only stored here; it is set from outside and is not checked by
 * write.
 */
package com.prinerel.pegasus.client.remoting;

import com.prinerel.pegasus.client.remoting.transport.netty.ClientNettyDecoder;
import com.prinerel.pegasus.client.remoting.transport.netty.ClientNettyEncoder;
import com.prinerel.pegasus.client.remoting.transport.netty.ClientNettyHandler;
import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository;
import com.prinerel.pegasus.client.rpc.RemoteInvocationRepository.RemoteInvocationBean;
import com.prinerel.pegasus.client.rpc.component.RpcCallback;
import com.prinerel.pegasus.client.rpc.statistic.RpcStatsPool;
import com.prinerel.pegasus.common.Constants;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.thread.PegasusThreadpool;

import java.net.InetSocketAddress;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 到一个服务提供者(ip:port)的连接
 */
public class Client {

    private static Logger logger = LoggerFactory.getLogger(Client.class);

    /**
     * Used in milliseconds both as Netty's connect timeout option and as the wait bound in
     * connect.
     */
    private static final int CONNECT_TIMEOUT = 3000;

    // 请求序号，随机起点: 服务端监控按序号识别请求，多个客户端的序号不应重合
    private static final AtomicLong sequenceGenerator = new AtomicLong(ThreadLocalRandom.current().nextLong(Long.MAX_VALUE / 2));

    /**
     * Static, so every Client in the JVM shares the same boss and worker thread pools.
     */
    private static final ChannelFactory channelFactory = new NioClientSocketChannelFactory(
            PegasusThreadpool.newCachedThreadpool("pegasus-netty-boss-client-").getExecutorService(),
            PegasusThreadpool.newCachedThreadpool("pegasus-netty-worker-client-").getExecutorService(),
            Constants.DEFAULT_IO_THREADS);

    private final String address;

    private final String ip;

    private final int port;

    private final RemoteInvocationRepository repository;

    private final ClientBootstrap bootstrap;

    /**
     * Replaced on each successful connect; readers copy it into a local so the null check and the
     * later use see the same channel.
     */
    private volatile Channel channel;

    // false表示心跳失败而被摘除
    private volatile boolean active = true;

    public Client(String address, final RemoteInvocationRepository repository) {
        String[] ipAndPort = address.split(":");
        this.address = address;
        this.ip = ipAndPort[0];
        this.port = Integer.parseInt(ipAndPort[1]);
        this.repository = repository;

        bootstrap = new ClientBootstrap(channelFactory);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("connectTimeoutMillis", CONNECT_TIMEOUT);
        // The factory runs once per new channel, so each reconnect gets fresh decoder, encoder and
        // handler instances that share the one repository.
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();
                pipeline.addLast("decoder", new ClientNettyDecoder(repository));
                pipeline.addLast("encoder", new ClientNettyEncoder(repository));
                pipeline.addLast("handler", new ClientNettyHandler(repository));
                return pipeline;
            }
        });
    }

    /**
     * 未连接时连接服务提供者，失败只记录日志(由心跳重连)
     */
    public synchronized void connect() {
        // Together with synchronized, this stops concurrent callers from opening a second channel
        // while one is connected; after a drop, a new channel replaces the old one.
        if (isConnected()) {
            return;
        }
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(ip, port));
        // Waits at most 3000 ms; both a timeout and a failed future go to the else branch.
        if (future.awaitUninterruptibly(CONNECT_TIMEOUT) && future.isSuccess()) {
            channel = future.getChannel();
            logger.info("Connected to provider[" + address + "].");
        } else {
            // Closes the attempted channel so a timed-out connect cannot finish later unseen; the
            // channel field keeps its previous value.
            future.getChannel().close();
            logger.warn("Connect to provider[" + address + "] failed: " + future.getCause());
        }
    }

    /**
     * 发送请求，有回调时登记到调用仓库等待响应
     */
    public void write(final RpcRequest request, RpcCallback callback) {
        Channel channel = this.channel;
        if (channel == null || !channel.isConnected()) {
            throw new RpcException("Provider[" + address + "] is not connected.");
        }

        // The shared static generator makes sequences unique across all Clients in the JVM. The
        // sequence is set before registration so the repository key matches the value written on
        // the wire.
        request.setSequence(sequenceGenerator.incrementAndGet());
        request.setCreateMillisTime(System.currentTimeMillis());
        // Requests without a callback are neither registered nor counted in the statistics.
        if (callback != null) {
            RemoteInvocationBean invocationBean = new RemoteInvocationBean();
            invocationBean.request = request;
            invocationBean.callback = callback;
            // Registered before the write so that a fast response can already find its entry.
            repository.put(request.getSequence(), invocationBean);
            RpcStatsPool.flowIn(request, address);
        }

        // The write is asynchronous and this method returns at once; the outcome is only seen in
        // the listener.
        channel.write(request).addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    // 写失败，以失败响应结束调用
                    repository.receiveResponse(ResponseFactory.createThrowableResponse(request.getSequence(),
                            request.getSerialize(), new RpcException("Write " + request + " to provider[" + address + "] failed.", future.getCause())));
                }
            }
        });
    }

    public boolean isConnected() {
        Channel channel = this.channel;
        return channel != null && channel.isConnected();
    }

    /**
     * Reflects Netty's write-buffer state; it is false when no channel has been set yet.
     */
    public boolean isWritable() {
        Channel channel = this.channel;
        return channel != null && channel.isWritable();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAddress() {
        return address;
    }

    public String getIp() {
        return ip;
    }
}
