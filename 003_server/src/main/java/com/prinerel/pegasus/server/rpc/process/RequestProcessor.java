/*
 * Runs each incoming RPC request on a per-port worker pool and watches it for timeouts. process
 * records a RequestContext keyed by the request, then submits a task that passes an
 * InvocationProcessContextImpl to the invocation handler; when the task ends it removes that entry
 * and clears the thread-local contexts. A RequestTimeoutChecker, started by the constructor,
 * sweeps the same map once a second. It reports expired requests, cancels their futures and drops
 * their entries. That map is the only state that worker tasks and the checker thread share, so
 * either side may remove an entry first.
 */
package com.prinerel.pegasus.server.rpc.process;

import com.prinerel.orion.tracker.ExecutionContextHolder;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.common.rpc.support.RpcContext;
import com.prinerel.pegasus.common.thread.PegasusThreadFactory;
import com.prinerel.pegasus.common.thread.PegasusThreadpool;
import com.prinerel.pegasus.server.remoting.Channel;
import com.prinerel.pegasus.server.rpc.support.ServerContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求处理器
 */
public class RequestProcessor {

    private static Logger logger = LoggerFactory.getLogger(RequestProcessor.class);

    /**
     * Shared by all instances; each constructed RequestProcessor uses it to start one more checker
     * thread.
     */
    private static ThreadFactory threadFactory = new PegasusThreadFactory("pegasus-request-timeoutchecker-server-"); // 请求超时监测线程工厂

    private PegasusThreadpool requestProcessPool;

    private RemoteInvocationHandler processHandler;

    /**
     * Requests still queued or running, keyed by the request object itself; worker tasks and the
     * checker thread read and remove entries concurrently.
     */
    private ConcurrentMap<RpcRequest, RequestContext> requestContexts;

    private Runnable timeoutChecker = new RequestTimeoutChecker();

    /**
     * Builds a pool named after the port, whose work queue is bounded to 150 entries, and starts
     * the timeout checker at once, so a checker thread runs for every processor created even if
     * process is never called.
     */
    public RequestProcessor(int port, RemoteInvocationHandler processHandler, int minThreads, int maxThreads) {
        this.processHandler = processHandler;
        this.requestProcessPool = new PegasusThreadpool("pegasus-request-processor-port[" + port + "]-",
                minThreads, maxThreads, new LinkedBlockingQueue<Runnable>(150));
        this.requestContexts = new ConcurrentHashMap<RpcRequest, RequestContext>();

        // start request timeout check
        threadFactory.newThread(timeoutChecker).start();
    }

    public void process(final RpcRequest request, final Channel channel) {
        // The context is stored before submitting, so the checker also sees requests still waiting
        // in the queue; their timeout counts from the request's creation time, not from
        // submission.
        final RequestContext context = new RequestContext(channel.getRemoteIp());
        requestContexts.put(request, context);
        context.setFuture(requestProcessPool.submit(new Runnable() { // 提交请求处理任务到特定线程池
            @Override
            public void run() {
                try {
                    // Looked up again rather than captured, because the checker may already have
                    // removed the entry if the request expired while queued; the null check covers
                    // that case.
                    RequestContext context = requestContexts.get(request);
                    if (context != null) {
                        // Recording the worker thread lets a timeout report show this thread's
                        // stack at the moment of expiry.
                        context.setThread(Thread.currentThread());
                    }

                    ServerContext.setRequestIP(channel.getRemoteIp());
                    processHandler.handle(new InvocationProcessContextImpl(request, channel));
                } catch (Throwable e) {
                    logger.error("Process request failed with process handler.", e);

                    // 需要响应的调用返回失败响应
                    if (request.getCallType() == 1) {
                        try {
                            channel.write(ResponseFactory.createFailResponse(request, e));
                        } catch (Exception ignore) {
                        }
                    }

                } finally {
                    // Runs on success and on failure: removes the entry so the checker stops
                    // tracking it, and clears the thread-local request IP and contexts so a reused
                    // pool thread starts its next request clean.
                    requestContexts.remove(request);
                    ServerContext.setRequestIP(null);
                    ExecutionContextHolder.clearContext();
                    RpcContext.resetContext();
                }
            }}));
    }

    class RequestTimeoutChecker implements Runnable {
        @Override
        public void run() {
            // Loops until the thread is interrupted; an interrupt during the one-second sleep
            // restores the flag, which ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long currentTime = System.currentTimeMillis();
                    for (RpcRequest request : requestContexts.keySet()) {
                        // Expired once creation time plus timeout is earlier than now: a request
                        // created at 10000 with timeout 3000 is caught on the first sweep after
                        // 13000, so detection can lag by up to about a second.
                        if (request.getCreateMillisTime() + request.getTimeout() < currentTime) {
                            try {
                                RequestContext requestContext = requestContexts.get(request);

                                // Only requests of message type 2 are logged and reported; others
                                // are just cancelled and dropped.
                                if (request.getMessageType() == 2) {
                                    RpcException timeoutError = createTimeoutError(request, requestContext);
                                    logger.error("Server request timeout.", timeoutError);
                                    Notifications.notifyError("process-timeout", request, timeoutError);
                                }

                                // cancel(false) stops a task that has not started but does not
                                // interrupt one already running, which keeps going until it
                                // finishes.
                                if (requestContext.getFuture() != null) {
                                    requestContext.getFuture().cancel(false);
                                }
                            } catch (Exception e) {
                                // A failure for one request, such as its entry having been removed
                                // after the key was read, is logged and does not stop the sweep;
                                // the finally still removes the key.
                                logger.warn("Check server-side's request timeout failed.", e);
                            } finally {
                                requestContexts.remove(request);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Execute server-side's request timeout check task failed.", e);
                } finally {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Message lists sequence, client IP, timeout, creation time, service and method. If no
         * worker has picked the request up yet, the message says so; otherwise the exception's
         * stack trace is replaced by the worker thread's current stack, showing where it is
         * blocked.
         */
        private RpcException createTimeoutError(RpcRequest request, RequestContext requestContext) {
            StringBuilder err = new StringBuilder();
            err.append("Remote call's request timeout, seq: ").append(request.getSequence())
                    .append(", ip: ").append(requestContext.getRemoteIp())
                    .append(", timeout: ").append(request.getTimeout()).
                    append(", create: ").append(request.getCreateMillisTime()).append("\r\n");
            err.append("  service: ").append(request.getServiceName()).append(", method: ").append(request.getMethodName());

            if (requestContext.getThread() == null) {
                err.append("\r\n  and it has not been executed.");
                return new RpcException(err.toString());
            }

            RpcException exception = new RpcException(err.toString());
            exception.setStackTrace(requestContext.getThread().getStackTrace());
            return exception;
        }
    }
}
