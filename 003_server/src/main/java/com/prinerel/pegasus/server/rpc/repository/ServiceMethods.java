/*
 * Registry of one service's methods, keyed first by method name and then by the list of parameter
 * class names, so overloads stay apart. Lookup works either by the exact parameter type names or
 * by the set of parameter names; the second form scans every overload with that name.
 */
package com.prinerel.pegasus.server.rpc.repository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一个服务的全部方法，可按参数类名或参数名集合查找
 */
public class ServiceMethods {

    private String serviceName;

    private Object service;

    private Map<String, Map<ServiceParam, ServiceMethod>> methods = new HashMap<String, Map<ServiceParam, ServiceMethod>>();

    public ServiceMethods(String serviceName, Object service) {
        this.serviceName = serviceName;
        this.service = service;
    }

    public void addMethod(String methodName, ServiceMethod serviceMethod) {
        Map<ServiceParam, ServiceMethod> overloads = methods.get(methodName);
        if (overloads == null) {
            overloads = new HashMap<ServiceParam, ServiceMethod>();
            methods.put(methodName, overloads);
        }
        Class<?>[] paramTypes = serviceMethod.getMethod().getParameterTypes();
        String[] paramClassNames = new String[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            // Class.getName gives binary names, e.g. "java.lang.String", or "[I" for an int array.
            paramClassNames[i] = paramTypes[i].getName();
        }
        // A second method with the same name and parameter types replaces the first.
        overloads.put(new ServiceParam(paramClassNames), serviceMethod);
    }

    public ServiceMethod getMethod(String methodName, ServiceParam serviceParam) {
        Map<ServiceParam, ServiceMethod> overloads = methods.get(methodName);
        return overloads != null ? overloads.get(serviceParam) : null;
    }

    public ServiceMethod getMethod(String methodName, Set<String> paramNames) {
        Map<ServiceParam, ServiceMethod> overloads = methods.get(methodName);
        if (overloads != null) {
            for (ServiceMethod serviceMethod : overloads.values()) {
                // Order does not matter here; if two overloads have the same set of names,
                // whichever the HashMap yields first wins.
                if (new HashSet<String>(serviceMethod.getParameterNames()).equals(paramNames)) {
                    return serviceMethod;
                }
            }
        }
        return null;
    }
}
