/*
 * Converts each RpcResponse leaving the server into an HTTP JSON reply shaped as {"type": ...,
 * "result" or "error": ...}, and passes any other message through untouched. The keep-alive flag
 * that HttpJsonDecoder put on the response context controls the reply's Content-Length header and
 * connection handling. When encoding fails, an error response marked with a rewrite flag is
 * written back through the pipeline once. If that marked response also fails, a fixed HTML message
 * is sent instead, so a failing error response cannot loop.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import com.prinerel.pegasus.common.Constants;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.util.RpcUtil;
import com.prinerel.pegasus.server.util.JsonBinder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpJsonEncoder extends OneToOneEncoder {
    private static Logger logger = LoggerFactory.getLogger(HttpJsonEncoder.class);

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if(msg instanceof RpcResponse) {
            RpcResponse response = (RpcResponse)msg;

            Boolean keepAliveValue = (Boolean) response.getContext("_req-context-http-keepalive");
            // A response without the flag is treated as one whose connection will close.
            boolean keepAlive = keepAliveValue != null ? keepAliveValue : false;
            try {
                Map<String, Object> respMap = new HashMap<String, Object>();
                byte messageType = response.getMessageType();
                // Type 2 adds the denormalized return value as result, and types 3 and 4 add the
                // error; any other type sends the type alone.
                respMap.put("type", Constants.messageType(messageType));
                if(messageType == 2) {
                    respMap.put("result", RpcUtil.denormalize(response.getReturn()));
                } else if(messageType == 3 || messageType == 4) {
                    respMap.put("error", response.getError());
                }

                return NettyHttpUtil.createJsonResponse(JsonBinder.getAlwaysBinder().toJson(respMap), keepAlive);
            } catch (Exception e) {
                Notifications.notify(Event.Events.create("process-encode-json-failed").setProperty("request-seq", response.getSequence()).setProperty("req-source-ip", RpcUtil.getSourceIp(channel)).setError(e).get());
                logger.warn("Encode http rpc response failed.", e);

                // the error response is rewritten only once; a second failure gets a plain html answer
                Serializable rewriteFlag = response.getContext("_res-context-http-rewrite-resp");
                // Null means this response is not itself a rewritten one, so a single retry is
                // allowed.
                if(rewriteFlag == null) {
                    RpcResponse errorResponse = ResponseFactory.createThrowableResponse(response.getSequence(), (byte) 9, new HttpRpcException("Encode http rpc response failed.", e));
                    errorResponse.setContext("_req-context-http-keepalive", keepAlive);
                    errorResponse.setContext("_res-context-http-rewrite-resp", Boolean.TRUE);
                    channel.write(errorResponse);
                } else {
                    ChannelFuture future = channel.write(NettyHttpUtil.createHtmlResponse("[Fatal]Rewrite encode response exception still failed.", keepAlive));
                    if(!keepAlive)
                    {
                        future.addListener(ChannelFutureListener.CLOSE);
                    }
                }

                // The original response is replaced by an empty buffer because the reply was
                // already written above.
                return ChannelBuffers.EMPTY_BUFFER;
            }

        }

        // Other messages, such as the HttpResponse objects the decoder writes, pass through
        // unchanged.
        return msg;
    }
}
