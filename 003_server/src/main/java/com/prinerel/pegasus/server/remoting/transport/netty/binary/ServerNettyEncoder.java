/*
 * Handles failures while encoding outgoing messages: when an RpcResponse cannot be encoded, it
 * reports a "process-encode-failed" event and writes a replacement throwable response with the
 * same sequence and serialization byte.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.binary;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.CodecException;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyEncoder;
import com.prinerel.pegasus.common.util.RpcUtil;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public class ServerNettyEncoder extends NettyEncoder {

	protected void handleEncodeError(Channel channel, long sequence, byte serialize, Object message, Throwable error) {
		// Non-response messages that fail to encode are dropped silently, and a response whose
		// error is already a CodecException gets no event and no replacement, so such a failure is
		// not resent.
		if (message instanceof RpcResponse) {
			RpcResponse response = (RpcResponse) message;
			if (!(response.getError() instanceof CodecException)) {
				Notifications.notify(Event.Events.create("process-encode-failed")
						.setProperty("request-seq", sequence)
						.setProperty("serialize", serialize)
						.setProperty("req-source-ip", RpcUtil.getSourceIp(channel))
						.setError(error).get());
				Channels.write(channel, ResponseFactory.createThrowableResponse(sequence, serialize, error));
			}
		}
	}
	
}
