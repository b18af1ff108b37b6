/*
 * RpcException subtype signalling that a network call ran past its time limit; it carries only a
 * message.
 */
package com.prinerel.pegasus.common.rpc.exception;

import com.prinerel.pegasus.common.RpcException;

/**
 * 网络调用超时异常
 */
public class NetTimeoutException extends RpcException {

    private static final long serialVersionUID = 2466356345626286466L;

    public NetTimeoutException(String message) {
        super(message);
    }
}
