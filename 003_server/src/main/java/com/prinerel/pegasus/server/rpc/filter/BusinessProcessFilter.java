/*
 * Executes the target service method for a service-call message. It looks the method up by service
 * name, method name and parameter types, then invokes it reflectively. For calls expecting a
 * reply, it wraps either the result or the thrown exception in a response. The request's creation
 * time and timeout are stored in RpcContext.getContext() before the call, and success or failure
 * is published as an event. The next handler is never called, so nothing runs after this filter
 * for the message.
 */
package com.prinerel.pegasus.server.rpc.filter;

import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.common.rpc.support.RpcContext;
import com.prinerel.pegasus.common.util.RpcUtil;
import com.prinerel.pegasus.server.rpc.InvocationProcessContext;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;
import com.prinerel.pegasus.server.rpc.repository.ServiceMethod;
import com.prinerel.pegasus.server.rpc.repository.ServiceRepository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 业务处理过滤器
 */
public class BusinessProcessFilter implements InvocationProcessFilter {

    private static Logger logger = LoggerFactory.getLogger(BusinessProcessFilter.class);

    private ServiceRepository serviceRepository;

    public BusinessProcessFilter(ServiceRepository serviceRepository) {
        this.serviceRepository = serviceRepository;
    }

    @Override
    public RpcResponse invoke(RemoteInvocationHandler handler, InvocationProcessContext invocationContext) throws Throwable {
        RpcRequest request = invocationContext.getRequest();
        // only service call messages are handled here
        if (request.getMessageType() == 2) {

            RpcContext.getContext().setData("req-context-createtime", request.getCreateMillisTime());
            RpcContext.getContext().setData("req-context-timeout", request.getTimeout());

            // A null result covers both an unknown service and an unknown method, and the
            // RpcException message names both.
            ServiceMethod serviceMethod = serviceRepository.getMethodByParamType(request.getServiceName(),
                    request.getMethodName(), request.getParameterTypes());
            if (serviceMethod == null) {
                throw new RpcException("Method[" + request.getMethodName() + "] or service[" + request.getServiceName() + "] is not found.");
            }

            // Stays null unless the call type is 1, so any other call type returns null on both
            // success and failure.
            RpcResponse response = null;
            Method method = serviceMethod.getMethod();
            try {
                // Arguments go through RpcUtil.denormalize before invoke, and the result goes
                // through normalize before it is placed in the response. Only
                // InvocationTargetException is caught, so other reflection failures such as
                // IllegalAccessException or IllegalArgumentException propagate to outer filters.
                Object returnObj = method.invoke(serviceMethod.getService(), RpcUtil.denormalize(request.getParameters()));
                // a response is only built for calls that expect a reply
                if (request.getCallType() == 1) {
                    response = ResponseFactory.createSuccessResponse(request, RpcUtil.normalize(returnObj));
                }
                // Published for every call type, including ones that get no response. It carries
                // both the context creation time and the time handling finished.
                Notifications.notify(Event.Events.create("business-succeed", request)
                        .setProperty("req-receive-time", invocationContext.getCreateTimeMills())
                        .setProperty("req-handled-time", System.currentTimeMillis()).get());
            } catch (InvocationTargetException e) {
                // Unwraps the service's own exception, so the log, the response and the failure
                // event carry it instead of the reflection wrapper. A null target is passed on as
                // null.
                Throwable targetException;
                if ((targetException = e.getTargetException()) != null) {
                    logger.error(targetException.getMessage(), targetException);
                }
                if (request.getCallType() == 1) {
                    response = ResponseFactory.createServiceExceptionResponse(request, targetException);
                }
                Notifications.notifyError("business-failed", request, targetException);
            }
            return response;
        } else {
            throw new RpcException("Message type[" + request.getMessageType() + "] is not supported!");
        }
    }
}
