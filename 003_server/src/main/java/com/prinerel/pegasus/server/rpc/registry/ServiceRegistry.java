/*
 * Configures and starts the RPC server endpoints from injected properties and stops them on
 * destroy. Callers set ports, services, service types and optional filters, then call init. init
 * bootstraps the shared container, trims and validates the settings, registers each service in the
 * container's ServiceRepository and builds one invocation handler. It then starts a binary, HTTP
 * and/or HTTPS Netty server that all share that handler. Each started server is kept for destroy
 * and registered with the container.
 */
package com.prinerel.pegasus.server.rpc.registry;

import com.prinerel.orion.util.misc.Assert;
import com.prinerel.pegasus.common.Bootstrap;
import com.prinerel.pegasus.common.Disposable;
import com.prinerel.pegasus.common.rpc.RemoteInvocationHandler;
import com.prinerel.pegasus.server.remoting.Server;
import com.prinerel.pegasus.server.remoting.transport.netty.binary.BinaryNettyServer;
import com.prinerel.pegasus.server.remoting.transport.netty.http.HttpNettyServer;
import com.prinerel.pegasus.server.rpc.InvocationProcessFilter;
import com.prinerel.pegasus.server.rpc.InvocationProcessHandlerFactory;
import com.prinerel.pegasus.server.rpc.ServerBootstrap;
import com.prinerel.pegasus.server.rpc.repository.ServiceRepository;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务注册器，用于注册服务
 */
public class ServiceRegistry implements Disposable {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistry.class);

    private static final String DEFAULT_SERVICE_TYPES = "binary,http";

    // Binary通信端口
    private int port;

    // HTTP端口
    private int httpPort;

    // HTTPS端口
    private int httpsPort;

    // 注册的服务
    private Map<String, Object> services;

    // Pegasus服务仓库
    private ServiceRepository serviceRepository;

    // 支持的服务类型
    private String serviceTypes = DEFAULT_SERVICE_TYPES;

    /**
     * Built by splitting serviceTypes on commas; an entry must equal binary, http or https exactly
     * to start that server, so spaces around a comma prevent a match.
     */
    private List<String> serviceTypeList;

    // 自定义处理过滤器
    private Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> customizedProcessFilters;

    private Set<Server> servers = new HashSet<Server>();

    private Bootstrap.Container container;

    /**
     * Set after the first init attempt, whether it succeeded or not.
     */
    private boolean initialized;

    /**
     * init
     *
     * @throws Exception exception
     */
    public synchronized void init() throws Exception {
        // init is synchronized and runs at most once; because the flag is set in finally, a failed
        // start is not retried unless setInitialized(false) is called first.
        if (initialized) {
            return ;
        }

        // Order matters: components must exist before registration uses the repository, and
        // parameters must be checked before the type list used below is built.
        try {
            // init server components
            setupServerComponents();

            // check parameters
            normalizeParameters();
            checkParameters();

            // register services
            registerServices();

            // 根据通信类型启动Server
            RemoteInvocationHandler processHandler = InvocationProcessHandlerFactory.createProcessHandler(customizedProcessFilters);

            if (serviceTypeList.contains("binary")) {
                startServer(new BinaryNettyServer(port, processHandler));
            }

            if (serviceTypeList.contains("http")) {
                startServer(new HttpNettyServer(httpPort, false, serviceRepository, processHandler));
            }

            if (serviceTypeList.contains("https")) {
                startServer(new HttpNettyServer(httpsPort, true, serviceRepository, processHandler));
            }

            logger.info("Pegasus server[" + port + "] startup successfully.");

        } catch (Exception e) {
            logger.error("Pegasus server[" + port + "] startup failed.", e);
            throw e;
        } finally {
            initialized = true;
        }
    }

    /**
     * A null services map registers nothing; each entry replaces any earlier service of the same
     * name in the repository.
     */
    private void registerServices() {
        if (services != null) {
            for (Map.Entry<String, Object> serviceEntry : services.entrySet()) {
                serviceRepository.registerService(serviceEntry.getKey(), serviceEntry.getValue());
            }
        }
    }

    /**
     * The server is added to the set only after start returns, so destroy does not stop a server
     * whose start threw.
     */
    private void startServer(Server server) {
        server.start();
        servers.add(server);

        container.registerComponent(server);
    }

    private void checkParameters() {
        Assert.hasLength(this.serviceTypes, "Pegasus' serviceTypes property cannot be null.");

        // This check reads the whole string, so any text containing one of the names as a
        // substring passes; the split list below decides what actually starts.
        if (!(this.serviceTypes.contains("binary") || this.serviceTypes.contains("http") || this.serviceTypes.contains("https"))) {
            throw new IllegalArgumentException("Pegasus only support serviceType[binary, http, https] now.");
        }

        this.serviceTypeList = Arrays.asList(StringUtils.split(this.serviceTypes, ","));
        // Each selected type needs a positive port; setPort normally fills the HTTP and HTTPS
        // ports as well.
        if (this.serviceTypeList.contains("binary") && this.port <= 0) {
            throw new IllegalArgumentException("Binary server's port must be specified.");
        }

        if (this.serviceTypeList.contains("http") && this.httpPort <= 0) {
            throw new IllegalArgumentException("Http server's port must be specified.");
        }

        if (this.serviceTypeList.contains("https") && this.httpsPort <= 0) {
            throw new IllegalArgumentException("Https server's port must be specified.");
        }
    }

    private void normalizeParameters() {
        this.serviceTypes = StringUtils.trim(this.serviceTypes);
    }

    private void setupServerComponents() {
        ServerBootstrap.setupServer();

        this.container = ServerBootstrap.getContainer();
        this.serviceRepository = (ServiceRepository) this.container.getComponentByType(ServiceRepository.class);
    }

    /**
     * Fills unset HTTP and HTTPS ports from the binary one: port 9000 gives HTTP 10000 and HTTPS
     * 9500. Ports set explicitly before this call are kept; ports set after it replace the derived
     * values.
     */
    public void setPort(int port) {
        this.port = port;

        if (this.httpPort <= 0) {
            this.httpPort = port + 1000;
        }

        if (this.httpsPort <= 0) {
            this.httpsPort = port + 500;
        }
    }

    public void setHttpPort(int port) {
        this.httpPort = port;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setServices(Map<String, Object> services) {
        this.services = services;
    }

    public void setServiceTypes(String serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public void setCustomizedProcessFilters(Map<InvocationProcessFilter.ProcessPhase, List<InvocationProcessFilter>> customizedProcessFilters) {
        this.customizedProcessFilters = customizedProcessFilters;
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Stops each started server, logging and skipping any failure so the remaining servers are
     * still stopped.
     */
    public void destroy() throws Exception {
        if (servers != null) {
            for (Server server : servers) {
                try {
                    server.stop();
                } catch (Exception e) {
                    logger.warn("Stop server[" + server + "] failed.", e);
                }
            }
        }
    }
}
