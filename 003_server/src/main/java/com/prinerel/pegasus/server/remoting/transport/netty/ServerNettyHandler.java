/*
 * Last upstream handler in the server pipeline: it registers each opened connection in the
 * server's channel group and passes every decoded RpcRequest to the shared RequestProcessor, with
 * a NettyChannel wrapper for replying. It also decides whether a channel survives an exception.
 * Processing errors are reported as events and, for some requests, answered with a failure
 * response written straight to the Netty channel.
 */
package com.prinerel.pegasus.server.remoting.transport.netty;

import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.server.rpc.process.RequestProcessor;

import java.io.IOException;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelState;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNettyHandler extends SimpleChannelUpstreamHandler {
	private static Logger logger = LoggerFactory.getLogger(ServerNettyHandler.class);

	private ChannelGroup channelGroup;
	private RequestProcessor requestProcessor;
	/**
	 * When true, any caught exception closes the channel; when false only IOExceptions do.
	 */
	private boolean ifErrorClose;
	private boolean logVerbose;
	
	public ServerNettyHandler(ChannelGroup channelGroup, RequestProcessor requestProcessor, boolean ifErrorClose, boolean logVerbose) {
		this.channelGroup = channelGroup;
		this.requestProcessor = requestProcessor;
		this.ifErrorClose = ifErrorClose;
		this.logVerbose = logVerbose;
	}

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		// log channel state events except interest-ops changes
		if (e instanceof ChannelStateEvent) {
			if ((((ChannelStateEvent) e).getState() != ChannelState.INTEREST_OPS)) {
				if (logVerbose) {
					logger.info(e.toString());
				} else {
					logger.debug(e.toString());
				}
			}
		}
		// Dispatching to super after logging routes the event on to messageReceived, channelOpen
		// or exceptionCaught.
		super.handleUpstream(ctx, e);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		// Messages other than RpcRequest are ignored without a reply.
		if (message instanceof RpcRequest) {
			RpcRequest request = (RpcRequest) message;
			NettyChannel channel = new NettyChannel(e.getChannel());
			// The client IP is attached under "req-source-ip" before processing, so the processor
			// and any error notification can read it.
			request.setAttachment("req-source-ip", channel.getRemoteIp());
			
			try {
				requestProcessor.process(request, channel);
			} catch (Exception err) {
				// Requests with messageType 1 are only logged: they neither raise a process-failed
				// notification nor get a failure response.
				if (request.getMessageType() != 1) {
					// notify system to response process failed
					Notifications.notifyError("process-failed", request, err);
				}
				logger.warn("Process " + request + " failed.", err);
				// callType为1且messageType不为1时需要响应失败结果
				if (request.getCallType() == 1 && request.getMessageType() != 1) {
					e.getChannel().write(ResponseFactory.createFailResponse(request, err));
				}
			}
		}
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Every accepted channel joins the group, which is how NettyServer.stop reaches open
		// client connections.
		channelGroup.add(e.getChannel());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// With ifErrorClose false, other exceptions are only logged and the connection stays open.
		if (ifErrorClose || e.getCause() instanceof IOException) {
			logger.warn("Close channel[" + e.getChannel() + "] with an exception happen.", e.getCause());
			e.getChannel().close();
		} else {
			logger.warn("Error happend on channel[" + e.getChannel() + "].", e.getCause());
		}
	}
}
