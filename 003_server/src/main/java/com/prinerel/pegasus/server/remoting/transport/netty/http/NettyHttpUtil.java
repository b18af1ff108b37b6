/*
 * Builds 200 OK HTTP/1.1 responses with a UTF-8 body and the given content type, with shortcuts
 * for HTML, JSON and plain text.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class NettyHttpUtil {
    public static HttpResponse createHtmlResponse(String content, boolean keepAlive) {
        return createResponse(content, keepAlive, "text/html; charset=UTF-8");
    }

    public static HttpResponse createJsonResponse(String content, boolean keepAlive) {
        return createResponse(content, keepAlive, "application/json; charset=UTF-8");
    }

    public static HttpResponse createTextResponse(String content, boolean keepAlive) {
        return createResponse(content, keepAlive, "text/plain; charset=UTF-8");
    }

    public static HttpResponse createResponse(String content, boolean keepAlive, String contentType) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // The body is encoded as UTF-8 bytes, matching the charset named in every content type
        // used here.
        response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));
        response.setHeader("Content-Type", contentType);
        // Content-Length is set only for kept-alive connections; without it, the body ends when
        // the connection is closed.
        if(keepAlive) {
            response.setHeader("Content-Length", response.getContent().readableBytes());
        }

        return response;
    }
}
