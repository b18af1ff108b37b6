/*
 * Netty server that accepts JSON over HTTP or HTTPS and hands the decoded requests to one shared
 * RequestProcessor. Each new channel gets its own pipeline: optional TLS, HTTP decoding,
 * aggregation of chunks into one message, HTTP encoding, JSON conversion against the service
 * repository, keep-alive handling, and finally the server handler. The processor and the parameter
 * unmarshaller are created once and shared by every channel.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.remoting.support.JsonParameterUnmarshaller;
import com.prinerel.pegasus.server.remoting.transport.netty.NettyServer;
import com.prinerel.pegasus.server.remoting.transport.netty.ServerNettyHandler;
import com.prinerel.pegasus.server.rpc.process.RequestProcessor;
import com.prinerel.pegasus.server.rpc.repository.ServiceRepository;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * HTTP-JSON服务器，https时使用JVM默认的SSLContext(javax.net.ssl.keyStore*)
 */
public class HttpNettyServer extends NettyServer {

	/**
	 * Aggregated request bodies are limited to 1 MiB (1,048,576 bytes); larger ones are rejected
	 * by the aggregator.
	 */
	private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

	public HttpNettyServer(int port, final boolean https, final ServiceRepository repository, final RemoteInvocationHandler processHandler) {
		super(port);
		final RequestProcessor requestProcessor = new RequestProcessor(port, processHandler, 200, 800);
		final JsonParameterUnmarshaller parameterUnmarshaller = new JsonParameterUnmarshaller();
		init(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				if (https) {
					// Each channel gets a new SSLEngine in server mode, with keys from the JVM
					// default SSL context.
					SSLEngine engine = SSLContext.getDefault().createSSLEngine();
					engine.setUseClientMode(false);
					pipeline.addLast("ssl", new SslHandler(engine));
				}
				pipeline.addLast("decoder", new HttpRequestDecoder());
				// The aggregator sits after the decoder, so the JSON decoder and later handlers
				// see whole requests rather than chunks.
				pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("jsonDecoder", new HttpJsonDecoder(repository, parameterUnmarshaller));
				pipeline.addLast("jsonEncoder", new HttpJsonEncoder());
				pipeline.addLast("keepAlive", new KeepAliveHandler());
				// Inbound data passes handlers in insertion order, so JSON decoding and keep-alive
				// handling happen before this handler runs.
				pipeline.addLast("handler", new ServerNettyHandler(channelGroup, requestProcessor, true, false));
				return pipeline;
			}
		}, "pegasus-netty-http-boss-server-", "pegasus-netty-http-worker-server-");
	}

}
