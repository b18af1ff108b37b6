/*
 * Sets up the client components once per JVM. It first registers the invocation repository and the
 * ClientManager in the shared container, then adds the four built-in invoke filters by phase, and
 * last loads event listeners and auto-loadable components. The order matters: the filter step
 * looks up "client_manager", which only exists after the first step.
 */
package com.prinerel.pegasus.client.rpc;

import com.prinerel.pegasus.client.remoting.ClientManager;
import com.prinerel.pegasus.client.rpc.filter.ClusterInvokeFilter;
import com.prinerel.pegasus.client.rpc.filter.ContextTransferInvokeFilter;
import com.prinerel.pegasus.client.rpc.filter.MonitorInvokeFilter;
import com.prinerel.pegasus.client.rpc.filter.RemoteCallInvokeFilter;
import com.prinerel.pegasus.client.rpc.support.RemoteInvocationRepositoryImpl;
import com.prinerel.pegasus.common.Bootstrap;
import com.prinerel.pegasus.common.event.Notifications;

/**
 * 客户端启动引导类
 */
public class ClientBootstrap extends Bootstrap {

    /**
     * volatile so the unlocked first check in setupClient sees a value written inside the lock.
     */
    private volatile static boolean isSetup = false;

    /**
     * 安装客户端组件(只安装一次)
     */
    public static void setupClient() {
        // Double-checked locking: the outer check skips the lock after setup, the inner one stops
        // a second thread from repeating it.
        if (!isSetup) {
            synchronized (ClientBootstrap.class) {
                if (!isSetup) {
                    setupBasicComponents();
                    setupInvocationInvokeFilters();
                    setupOtherComponents();
                    // Set only after all three steps return; if one throws, a later call runs
                    // every step again, including component registration.
                    isSetup = true;
                }
            }
        }
    }

    private static void setupBasicComponents() {
        // 注册时启动超时检查与心跳
        RemoteInvocationRepositoryImpl repository = new RemoteInvocationRepositoryImpl();
        container.registerComponent(repository);
        container.registerComponent("client_manager", new ClientManager(repository));
    }

    private static void setupInvocationInvokeFilters() {
        // The name must match the one used in setupBasicComponents.
        ClientManager clientManager = (ClientManager) container.getComponentByName("client_manager");

        InvocationInvokeHandlerFactory.registerInternalInvokeFilter(InvocationInvokeFilter.InvokePhase.Before_Cluster,
                new MonitorInvokeFilter());
        InvocationInvokeHandlerFactory.registerInternalInvokeFilter(InvocationInvokeFilter.InvokePhase.Cluster,
                new ClusterInvokeFilter(clientManager));
        InvocationInvokeHandlerFactory.registerInternalInvokeFilter(InvocationInvokeFilter.InvokePhase.Before_Call,
                new ContextTransferInvokeFilter());
        InvocationInvokeHandlerFactory.registerInternalInvokeFilter(InvocationInvokeFilter.InvokePhase.Call,
                new RemoteCallInvokeFilter());
    }

    private static void setupOtherComponents() {
        // load listeners
        Notifications.loadListeners();
        loadAutoLoadables();
    }
}
