/*
 * Pairs a service object with one of its reflected methods and records the declared parameter
 * names in order.
 */
package com.prinerel.pegasus.server.rpc.repository;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务方法: 服务对象与其方法，参数名取自编译时保留的参数名(-parameters)
 */
public class ServiceMethod {

    private Object service;

    private Method method;

    private List<String> parameterNames = new ArrayList<String>();

    public ServiceMethod(Object service, Method method) {
        this.service = service;
        this.method = method;
        for (Parameter parameter : method.getParameters()) {
            // Without the -parameters compiler flag, the names read here are synthetic ones such
            // as arg0 and arg1.
            parameterNames.add(parameter.getName());
        }
    }

    public Object getService() {
        return service;
    }

    public Method getMethod() {
        return method;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }
}
