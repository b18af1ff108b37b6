/*
 * RpcException subtype thrown by the HTTP JSON decoder and encoder, so that their parsing, lookup
 * and encoding failures can be reported back as error responses.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import com.prinerel.pegasus.common.RpcException;

public class HttpRpcException extends RpcException {

    private static final long serialVersionUID = 6209942605885394632L;

    public HttpRpcException() {
    }

    public HttpRpcException(String message) {
        super(message);
    }

    public HttpRpcException(Throwable cause) {
        super(cause);
    }

    public HttpRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
