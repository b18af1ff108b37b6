/*
 * Netty server for the binary protocol: every accepted connection gets a fresh pipeline of
 * decoder, encoder and ServerNettyHandler. All connections share one RequestProcessor built from
 * the port and the given invocation handler.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.binary;

import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.remoting.transport.netty.NettyServer;
import com.prinerel.pegasus.server.remoting.transport.netty.ServerNettyHandler;
import com.prinerel.pegasus.server.rpc.process.RequestProcessor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class BinaryNettyServer extends NettyServer {

	public BinaryNettyServer(int port, final RemoteInvocationHandler processHandler) {
		this(null, port, processHandler);
	}

	public BinaryNettyServer(String ip, int port, final RemoteInvocationHandler processHandler) {
		super(ip, port);
		// Created once per server, outside the pipeline factory, so all connections share its
		// state.
		final RequestProcessor requestProcessor = new RequestProcessor(port, processHandler, 200, 800);
		init(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new ServerNettyDecoder());
				pipeline.addLast("encoder", new ServerNettyEncoder());
				// With ifErrorClose false a connection is closed only on IOException, and
				// logVerbose true logs channel state changes at info level.
				pipeline.addLast("handler", new ServerNettyHandler(channelGroup, requestProcessor, false, true));
				return pipeline;
			}
		}, "pegasus-netty-binary-boss-server-", "pegasus-netty-binary-worker-server-");
	}

}
