/*
 * Turns each call on a generated service stub into a remote invocation. The method and arguments
 * are wrapped with the stub's RpcMetadata into an invocation context and passed to the
 * RemoteInvocationHandler. The returned RpcResponse is then converted into a return value or a
 * thrown exception. Object methods, and equals, hashCode and toString, are answered by the handler
 * object itself without going remote.
 */
package com.prinerel.pegasus.client.rpc.proxy;

import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.client.rpc.support.InvocationInvokeContextImpl;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.common.util.RpcUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务存根代理类
 *
 */
public class ProxyInvoker implements InvocationHandler {

    private static Logger logger = LoggerFactory.getLogger(ProxyInvoker.class);

    private final RpcMetadata metadata;

    private final RemoteInvocationHandler invokeHandler;

    public ProxyInvoker(RpcMetadata metadata, RemoteInvocationHandler invokeHandler) {
        this.metadata = metadata;
        this.invokeHandler = invokeHandler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();

        // Methods declared by Object run on the handler. The name checks below also cover
        // interfaces that redeclare toString, hashCode or equals, whose declaring class is the
        // interface rather than Object.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(invokeHandler, args);
        }

        if ("toString".equals(methodName) && parameterTypes.length == 0) {
            return invokeHandler.toString();
        }
        if ("hashCode".equals(methodName) && parameterTypes.length == 0) {
            return invokeHandler.hashCode();
        }
        if ("equals".equals(methodName) && parameterTypes.length == 1) {
            return invokeHandler.equals(args[0]);
        }

        RpcResponse response = null;
        try {
            // Any exception other than RpcException is wrapped, so callers see either RpcException
            // or an exception rethrown from the response.
            response = invokeHandler.handle(new InvocationInvokeContextImpl(metadata, method, args));
        } catch (Exception e) {
            logger.error("Invoke remote call failed.", e);
            throw e instanceof RpcException ? e : new RpcException("Invoke remote call failed.",
                    e);
        }

        return extractResult(response, method.getReturnType());
    }

    // 消息类型: 2-成功, 3/4-失败或异常
    private Object extractResult(RpcResponse response, Class<?> returnType) throws Throwable {
        // Error responses (types 3 and 4) rethrow the remote Throwable unchanged, so callers can
        // catch its real type. An error whose class is exactly Throwable is wrapped in
        // RpcException, and a missing error also becomes RpcException. Any type other than 2, 3 or
        // 4 is rejected.
        int messageType = response.getMessageType();
        if (messageType == 3 || messageType == 4) {
            Throwable error = response.getError();
            if (error == null) {
                throw new RpcException("Invoke remote call failed, but response exception is not found.");
            } else if (error.getClass() == Throwable.class) {
                throw new RpcException("Invoke remote call failed, " +
                        "and maybe some response exception cannot be deserialized.", error);
            } else {
                throw error;
            }
        } else if (messageType == 2) {
            // A null return falls back to getReturn, so methods returning primitives get a zero
            // value instead of null, which the proxy could not unbox.
            return response.getReturn()!= null ? RpcUtil.denormalize(response.getReturn()) : getReturn(returnType);
        } else {
            throw new RpcException("Unsupported response to extract result with type["+messageType+"].");
        }
    }

    /**
     * Returns 0 for numeric primitives, false for boolean, a space for char, and null for objects
     * and void.
     */
    private Object getReturn(Class<?> returnType) {
        if(returnType == byte.class) return (byte)0;
        else if(returnType == short.class) return (short)0;
        else if(returnType == int.class) return 0;
        else if(returnType == boolean.class) return false;
        else if(returnType == long.class) return 0L;
        else if(returnType == float.class) return 0.0F;
        else if(returnType == double.class) return 0.0;
        else if(returnType == char.class) return ' ';
        return null;
    }
}
