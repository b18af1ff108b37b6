/*
 * Builds responses that copy sequence and serialization from the request, so the reply can be
 * matched and encoded the same way. The message type is set per case: 1 heartbeat, 2 success, 3
 * service exception, 4 framework failure.
 */
package com.prinerel.pegasus.common.remoting.exchange;

import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 响应工厂
 */
public final class ResponseFactory {

    private ResponseFactory() {
    }

    public static RpcResponse createSuccessResponse(RpcRequest request, Object returnValue) {
        return new DefaultResponse(request.getSequence(), request.getSerialize(), (byte) 2, returnValue, null);
    }

    public static RpcResponse createServiceExceptionResponse(RpcRequest request, Throwable error) {
        return new DefaultResponse(request.getSequence(), request.getSerialize(), (byte) 3, null, error);
    }

    public static RpcResponse createFailResponse(RpcRequest request, Throwable error) {
        return createThrowableResponse(request.getSequence(), request.getSerialize(), error);
    }

    /**
     * Takes a raw sequence and serialize value instead of a request, so it can be used where only
     * those header fields are known.
     */
    public static RpcResponse createThrowableResponse(long sequence, byte serialize, Throwable error) {
        return new DefaultResponse(sequence, serialize, (byte) 4, null, error);
    }

    public static RpcResponse createHeartbeatResponse(RpcRequest request) {
        return new DefaultResponse(request.getSequence(), request.getSerialize(), (byte) 1, null, null);
    }
}
