/*
 * Holds per-thread call state: the future from a future-mode call and two remote addresses. Each
 * thread gets its own lazily created instance from the ThreadLocal, so values set on one thread
 * are invisible to others.
 */
package com.prinerel.pegasus.client.rpc.support;

import com.prinerel.pegasus.client.rpc.async.ServiceFuture;
import com.prinerel.pegasus.common.RpcException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端上下文信息
 *
 */
public class ClientContext {

    private static final Logger logger = LoggerFactory.getLogger(ClientContext.class);

    private static final ThreadLocal<ClientContext> CONTEXT = new ThreadLocal<ClientContext>() {
        @Override
        protected ClientContext initialValue() {
            return new ClientContext();
        }
    };

    private ServiceFuture future;

    private String useRemoteAddr;

    private String usedRemoteAddr;

    public static ClientContext getContext() {
        return CONTEXT.get();
    }

    /**
     * Returns and clears the pending future, so calling it twice without another service call in
     * between yields null the second time.
     */
    public static ServiceFuture getFuture() {
        ClientContext context = getContext();
        ServiceFuture currentFuture = context.future;
        context.future = null;
        return currentFuture;
    }

    /**
     * Refuses to overwrite an unread future. If one is still pending, it is discarded and
     * RpcException is thrown, so the next setFuture on this thread succeeds.
     */
    public void setFuture(ServiceFuture future) {
        if (this.future != null) {
            this.future = null;
            String msg = "You must call \"ClientContext.getFuture()\" before second service call if you are using future mode.";
            logger.error(msg);
            throw new RpcException(msg);
        } else {
            this.future = future;
        }
    }

    public void setUseRemoteAddr(String addr) {
        this.useRemoteAddr = addr;
    }

    public String getUseRemoteAddr() {
        return this.useRemoteAddr;
    }

    public void setUsedRemoteAddr(String addr) {
        this.usedRemoteAddr = addr;
    }

    public String getUsedRemoteAddr() {
        return this.usedRemoteAddr;
    }
}
