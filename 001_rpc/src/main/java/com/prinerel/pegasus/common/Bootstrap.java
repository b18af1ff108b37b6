/*
 * Holds one static component container shared across the JVM. It can also load every class listed
 * in the META-INF/services files named after AutoLoadable, initializing each class so its static
 * code runs. Components that implement Initializable are initialized when registered, and all
 * components can then be found by name or by type.
 */
package com.prinerel.pegasus.common;

import com.prinerel.pegasus.common.extension.AutoLoadable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动引导类，客户端与服务端在同一JVM内共享一个组件容器
 */
public class Bootstrap {

    private static Logger logger = LoggerFactory.getLogger(Bootstrap.class);

    private static final String AUTO_LOADABLES = "META-INF/services/" + AutoLoadable.class.getName();

    protected static final Container container = new Container();

    public static Container getContainer() {
        return container;
    }

    /**
     * 加载(并初始化)所有声明为AutoLoadable的类
     */
    protected static void loadAutoLoadables() {
        // One catch covers all loading, so a class that cannot be found stops it: later lines and
        // later resource files are not loaded, and the error is only logged.
        try {
            ClassLoader classLoader = Bootstrap.class.getClassLoader();
            Enumeration<URL> resources = classLoader.getResources(AUTO_LOADABLES);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Blank lines and lines starting with # are skipped, as in the
                        // service-file format.
                        if (line.length() > 0 && !line.startsWith("#")) {
                            // The true argument makes the class initialize, which runs its static
                            // initializers.
                            Class.forName(line, true, classLoader);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("Load auto loadables failed.", e);
        }
    }

    /**
     * 组件容器
     */
    public static class Container {

        private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

        public void registerComponent(Object component) {
            // With no name given, the key is the class name plus the identity hash, so two
            // instances of one class normally get different keys.
            registerComponent(component.getClass().getName() + "@" + System.identityHashCode(component), component);
        }

        public void registerComponent(String name, Object component) {
            // init runs before the put, so a component whose init fails is never stored, and the
            // caller gets an RpcException.
            if (component instanceof Initializable) {
                try {
                    ((Initializable) component).init();
                } catch (Exception e) {
                    throw new RpcException("Initialize component[" + name + "] failed.", e);
                }
            }
            components.put(name, component);
        }

        public Object getComponentByName(String name) {
            return components.get(name);
        }

        public Object getComponentByType(Class<?> type) {
            // Returns the first match in map iteration order, which is not registration order, or
            // null if none matches.
            for (Object component : components.values()) {
                if (type.isInstance(component)) {
                    return component;
                }
            }
            return null;
        }
    }
}
