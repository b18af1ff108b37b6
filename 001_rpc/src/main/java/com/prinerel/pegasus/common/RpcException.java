/*
 * Unchecked base exception for framework errors, so callers need not declare it; its four
 * constructors mirror RuntimeException's.
 */
package com.prinerel.pegasus.common;

/**
 * Pegasus框架异常
 */
public class RpcException extends RuntimeException {

    private static final long serialVersionUID = -3941735327512418539L;

    public RpcException() {
    }

    public RpcException(String message) {
        super(message);
    }

    public RpcException(Throwable cause) {
        super(cause);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
