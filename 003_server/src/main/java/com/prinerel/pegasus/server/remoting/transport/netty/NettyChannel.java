/*
 * Adapts a Netty channel to the server's Channel interface, so request processing can read the
 * client IP and send an RpcResponse back without depending on Netty.
 */
package com.prinerel.pegasus.server.remoting.transport.netty;

import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.util.RpcUtil;
import com.prinerel.pegasus.server.remoting.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyChannel implements Channel {

	private static Logger logger = LoggerFactory.getLogger(NettyChannel.class);
	
	private final org.jboss.netty.channel.Channel channel;
	private String remoteIp;
	
	public NettyChannel(org.jboss.netty.channel.Channel channel) {
		super();
		this.channel = channel;
		// The IP is resolved once here, so every call to getRemoteIp returns this cached value.
		remoteIp = RpcUtil.getSourceIp(channel);
	}
	
	@Override
	public String getRemoteIp() {
		return remoteIp;
	}

	@Override
	public void write(RpcResponse response) {
		// Exceptions thrown by the write call are logged and swallowed, so they never propagate to
		// the caller.
		try {
			channel.write(response);
		} catch (Exception e) {
			logger.warn("Write response to netty channel failed.", e);
		}
	}

}
