/*
 * When a request frame fails to decode, publishes a "process-decode-failed" event with the
 * sequence, serialization byte, client IP and error, then answers the client with a throwable
 * response.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.binary;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyDecoder;
import com.prinerel.pegasus.common.util.RpcUtil;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public class ServerNettyDecoder extends NettyDecoder {

	protected void handleDecodeError(Channel channel, long sequence, byte serialize, Throwable error) {
		Notifications.notify(Event.Events.create("process-decode-failed")
				.setProperty("request-seq", sequence)
				.setProperty("serialize", serialize)
				.setProperty("req-source-ip", RpcUtil.getSourceIp(channel))
				.setError(error).get());
		// The response reuses the failed request's sequence and serialization byte so the client
		// can match it; Channels.write sends it down the pipeline through the encoder.
		RpcResponse response = ResponseFactory.createThrowableResponse(sequence, serialize, error);
		Channels.write(channel, response);
	}

}
