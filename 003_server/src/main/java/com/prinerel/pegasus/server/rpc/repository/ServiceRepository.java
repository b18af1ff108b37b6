/*
 * Holds registered service objects by name and lazily builds a table of callable public methods
 * for each service. registerService stores the object and discards any cached table. The
 * getMethodBy lookups build the table on first use, then match by method name plus either
 * parameter types or parameter names.
 */
package com.prinerel.pegasus.server.rpc.repository;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务仓库，用于存储Pegasus注册的服务。
 */
public class ServiceRepository {

    private Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    private Map<String, ServiceMethods> serviceMethods = new ConcurrentHashMap<String, ServiceMethods>();

    /**
     * Names of Object's public methods; a service method with any of these names, overloads
     * included, is left out of the tables.
     */
    private Set<String> ingoreMethods = new HashSet<String>();

    public ServiceRepository() {
        Method[] objectMethods = Object.class.getMethods();
        for (Method method : objectMethods) {
            ingoreMethods.add(method.getName());
        }
    }

    public void registerService(String serviceName, Object service) {
        services.put(serviceName, service);
        serviceMethods.remove(serviceName);
    }

    /**
     * Tries the exact name first, then the first registered name ending with the given text, so
     * "UserService" can match "a.b.UserService". With several matches, the one returned depends on
     * map iteration order; returns null when nothing matches.
     */
    public String resolveServiceName(String serviceName) {
        if (services.containsKey(serviceName)) {
            return serviceName;
        }

        for (String fullName : services.keySet()) {
            if (fullName.endsWith(serviceName)) {
                return fullName;
            }
        }

        return null;
    }

    public ServiceMethod getMethodByParamType(String serviceName, String methodName, String[] paramClassNames) {
        ServiceMethods serviceMethods = getMethods(serviceName);
        return serviceMethods != null ? serviceMethods.getMethod(methodName, new ServiceParam(paramClassNames)) : null;
    }

    public ServiceMethod getMethodByParamName(String serviceName, String methodName, Set<String> paramNames) {
        ServiceMethods serviceMethods = getMethods(serviceName);
        return serviceMethods != null ? serviceMethods.getMethod(methodName, paramNames) : null;
    }

    /**
     * Double-checked: the unlocked read serves the common case, and the second read under the lock
     * stops two threads from building the same table. setAccessible lets reflection invoke public
     * methods declared in non-public classes.
     */
    private ServiceMethods getMethods(String serviceName) {
        ServiceMethods serviceMethods = this.serviceMethods.get(serviceName);
        if (serviceMethods == null) {
            Object service = services.get(serviceName);
            if (service == null) {
                return null;
            }

            synchronized (this) {
                serviceMethods = this.serviceMethods.get(serviceName);
                if (serviceMethods == null) {
                    Method[] methods = service.getClass().getMethods();
                    serviceMethods = new ServiceMethods(serviceName, service);

                    for (Method method : methods) {
                        if (!ingoreMethods.contains(method.getName())) {
                            method.setAccessible(true);
                            serviceMethods.addMethod(method.getName(), new ServiceMethod(service, method));
                        }
                    }

                    this.serviceMethods.put(serviceName, serviceMethods);
                }
            }
        }

        return serviceMethods;
    }
}
