/*
 * Framework exception in which the Netty encoder and decoder wrap serialization failures before
 * passing them to their error handlers.
 */
package com.prinerel.pegasus.common.remoting;

import com.prinerel.pegasus.common.RpcException;

/**
 * 编解码异常
 */
public class CodecException extends RpcException {

    private static final long serialVersionUID = -1238576358416374183L;

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
