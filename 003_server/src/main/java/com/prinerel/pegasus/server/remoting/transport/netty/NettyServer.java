/*
 * Base for NIO socket servers built on Netty 3: a subclass must call init with its pipeline
 * factory and thread-name prefixes before start, since start binds through the bootstrap that init
 * creates. The shared channel group collects the bound server channel and, through handlers that
 * add them, each accepted connection. That lets stop close them all at once before the thread
 * pools behind the bootstrap are released.
 */
package com.prinerel.pegasus.server.remoting.transport.netty;

import com.prinerel.pegasus.common.Constants;
import com.prinerel.pegasus.common.Disposable;
import com.prinerel.pegasus.common.thread.PegasusThreadpool;
import com.prinerel.pegasus.server.remoting.Server;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.jboss.netty.util.ThreadRenamingRunnable;

public abstract class NettyServer implements Server, Disposable {
	
	private String ip;
	private int port;
	
	/**
	 * Guards start and stop so repeated or concurrent calls bind or shut down at most once per
	 * transition.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	
	private ServerBootstrap bootstrap;
	
	protected ChannelGroup channelGroup = new DefaultChannelGroup();

	static {
		// keep the thread names given by the user defined thread pools
		ThreadRenamingRunnable.setThreadNameDeterminer(ThreadNameDeterminer.CURRENT);
	}
	
	public NettyServer(int port) {
		this(null, port);
	}
	
	public NettyServer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	protected void init(ChannelPipelineFactory pipelineFactory, String bossThreadName, String workerThreadName) {
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(PegasusThreadpool.newCachedThreadpool(bossThreadName).getExecutorService(), PegasusThreadpool.newCachedThreadpool(workerThreadName).getExecutorService(), Constants.DEFAULT_IO_THREADS));
		bootstrap.setPipelineFactory(pipelineFactory);
	}
	
	public ChannelGroup getChannelGroup() {
		return channelGroup;
	}

	@Override
	public void start() {
		if (started.compareAndSet(false, true)) {
			InetSocketAddress address = null;
			// A null ip binds the wildcard address, listening on every local interface.
			if (ip == null) {
				address = new InetSocketAddress(port);
			} else {
				address = new InetSocketAddress(ip, port);
			}
			channelGroup.add(bootstrap.bind(address));
		}
	}
	
	@Override
	public void stop() {
		if (started.compareAndSet(true, false)) {
			// Channels are closed and awaited before the executors are released, so no I/O thread
			// is shut down while a channel still uses it.
			channelGroup.close().awaitUninterruptibly();
			bootstrap.releaseExternalResources();
		}
	}
	
	/**
	 * Lets a Disposable-based lifecycle shut the server down through the same one-time stop path.
	 */
	public void destroy() throws Exception {
		this.stop();
	}
	
}
