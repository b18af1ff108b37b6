/*
 * Runs one-time server setup. It registers a service repository in the container inherited from
 * Bootstrap, registers the internal processing filters by phase, then loads event listeners and
 * auto-loadable components. A double-checked flag under the class lock makes concurrent callers
 * run setup once. Shutdown clears the flag and the filter registry, so setup can run again. When
 * setup is disabled, setupServer only marks the server as set up and does no work.
 */
package com.prinerel.pegasus.server.rpc;

import com.prinerel.pegasus.common.Bootstrap;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.server.rpc.filter.BusinessProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.ContextTransferProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.EchoProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.ExceptionProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.HeartbeatProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.MonitorProcessFilter;
import com.prinerel.pegasus.server.rpc.filter.WriteResponseProcessFilter;
import com.prinerel.pegasus.server.rpc.repository.ServiceRepository;

/**
 * @Description : 服启动引导类
 */
public class ServerBootstrap extends Bootstrap {

    /**
     * Volatile so that the unlocked first check in setupServer sees writes made under the lock by
     * other threads.
     */
    private volatile static boolean isSetup = false;
    private volatile static boolean isSetupEnabled = true;


    /**
     * @return : void
     * @Description : 启动服务
     * @param : []
     */
    public static void setupServer() {

        // When setup is disabled, the else branch sets isSetup to true without registering
        // anything. A later setSetupEnabled(true) therefore still runs no setup until shutdown
        // resets the flag.
        if (isSetupEnabled && !isSetup) {
            synchronized (ServerBootstrap.class) {
                // Checked again inside the lock, because another thread may have finished setup
                // between the first check and acquiring the lock.
                if (!isSetup) {
                    // Must run before the filter step, which looks up the service repository from
                    // the container.
                    setupBasicComponents();
                    setupInvocationProcessFilters();
                    setupOtherComponents();
                    // Set only after all three steps finish. If one of them throws, the flag stays
                    // false and a later call runs setup again.
                    isSetup = true;
                }
            }
        } else {
            isSetup = true;
        }
    }

    /**
     * @return : void
     * @Description : 是否允许启动
     * @param : [enabled]
     */
    public static void setSetupEnabled(boolean enabled) {
        // Affects only later setupServer calls; it does not undo a setup that has already run.
        isSetupEnabled = enabled;
    }

    /**
     * @return : void
     * @Description : 安装基础组件
     * @param : []
     */
    private static void setupBasicComponents() {
        // register service repository
        ServiceRepository serviceRepository = new ServiceRepository();
        container.registerComponent("service_repository", serviceRepository);
    }

    /**
     * @return : void
     * @Description : 安装请求处理过滤器
     * @param : []
     */
    private static void setupInvocationProcessFilters() {
        // Fetches the repository registered by setupBasicComponents, so the business filter
        // resolves methods from that same instance.
        ServiceRepository serviceRepository = (ServiceRepository) container.getComponentByType(ServiceRepository.class);

        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Before_Write,
                new MonitorProcessFilter());

        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Write,
                new WriteResponseProcessFilter());
        // Before_Execute ends up holding heartbeat, context transfer, then exception handling, in
        // that list order. Execute holds echo, then business.
        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Before_Execute,
                new HeartbeatProcessFilter());
        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Before_Execute,
                new ContextTransferProcessFilter());
        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Before_Execute,
                new ExceptionProcessFilter());
        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Execute,
                new EchoProcessFilter());
        InvocationProcessHandlerFactory.registerInternalProcessFilter(InvocationProcessFilter.ProcessPhase.Execute,
                new BusinessProcessFilter(serviceRepository));
    }

    /**
     * @return : void
     * @Description : 安装其他组件
     * @param : []
     */
    private static void setupOtherComponents() {
        // load listeners
        Notifications.loadListeners();
        loadAutoLoadables();
    }

    /**
     * @return : void
     * @Description : 关闭服务
     * @param : []
     */
    public static synchronized void shutdown() {
        if (isSetup) {
            isSetup = false;
            // Clearing the registry lets a later setupServer register the filters again without
            // duplicates. Components already placed in the container are not removed here.
            InvocationProcessHandlerFactory.clearInternalFilters();
        }
    }
}
