/*
 * Builds a client-side stub for one remote service. Setters collect the service name, interface
 * class name, serialization, call mode, provider addresses and weights, and init() turns them into
 * a JDK dynamic proxy whose calls go through ProxyInvoker. init() runs a fixed sequence: fetch
 * client components, trim strings, validate, build the proxy, configure load balancing, then
 * register providers. Each step reads fields filled by earlier ones; for example, registration
 * needs the clientManager fetched first, and validation sees the trimmed values.
 */
package com.prinerel.pegasus.client.rpc.proxy;

import com.prinerel.orion.util.misc.Assert;
import com.prinerel.pegasus.client.remoting.ClientManager;
import com.prinerel.pegasus.client.rpc.ClientBootstrap;
import com.prinerel.pegasus.client.rpc.InvocationInvokeHandlerFactory;
import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.config.ProxyBeanConfigSupport;
import com.prinerel.pegasus.client.rpc.config.RpcMetadata;
import com.prinerel.pegasus.common.RpcException;

import java.lang.reflect.Proxy;

import org.apache.commons.lang.StringUtils;

/**
 * StubType is the service interface type. stub is only filled by generateLocalStub, so getStub
 * returns null until init() has succeeded.
 */
public class ProxyBeanFactory<StubType> extends ProxyBeanConfigSupport {

    // 服务名，必须设置
    protected String serviceName;

    // 接口名（全限定名），必须设置
    protected String serviceInterface;

    // 消息序列化方式，默认hessian
    protected String serialize = "hessian";

    // 调用方式， 默认sync, 目前支持四种方式(sync, callback, future, oneway)
    protected String callMethod = "sync";

    // 注册模式，true-订阅模式，false-地址+权重模式
    protected boolean subscribe = false;

    // 地址模式调用所用的provider地址列表
    protected String addresses;

    // 地址权重列表，与addresses按索引对应
    protected String weights;

    // 调用超时时间，单位ms
    protected int timeout = 15000;

    // 回调函数，当callMethod为callback时必须设置
    protected ServiceCallback callback;

    // 服务存根对象，产生代理bean需要
    protected StubType stub;
    /**
     * Set from Class.forName(serviceInterface) during init, which replaces any value given earlier
     * through setStubType.
     */
    protected Class<StubType> stubType;

    /**
     * Synchronization together with the initialized flag means concurrent or repeated calls build
     * the stub once. The flag is set only after every step succeeds, so a failed init leaves it
     * false and a later call runs the whole sequence again. Any exception, including the
     * IllegalArgumentException from validation, reaches the caller wrapped in an RpcException
     * naming the service.
     */
    public synchronized void init() {
        if (initialized) return;

        try {
            // 设置客户端组件
            setupClientComponents();
            // 统一化各项参数
            normalizeParameters();
            // 校验各项参数
            checkParameters();
            // 生成本地代理存根
            generateLocalStub();
            // 配置负载均衡策略
            configLoadBalance();
            // 注册服务提供者
            registerProviders();
            initialized = true;
        } catch(Exception e) {
            throw new RpcException("Initialize pegasus' proxy bean factory failed with service["+
                    serviceName+"].", e);
        }
    }

    /**
     * setupClientComponents is called first, and then the container and its ClientManager are read
     * from ClientBootstrap. registerProviders depends on the clientManager set here.
     */
    private void setupClientComponents() {
        ClientBootstrap.setupClient();
        container = ClientBootstrap.getContainer();
        clientManager = (ClientManager) container.getComponentByType(ClientManager.class);
    }

    /**
     * StringUtils.trim keeps null as null and turns an all-blank value into an empty string. For
     * example, addresses "  " becomes "", which is not null and so still passes the notNull checks
     * below.
     */
    protected void normalizeParameters() {
        serviceName = StringUtils.trim(serviceName);
        serviceInterface = StringUtils.trim(serviceInterface);
        serialize = StringUtils.trim(serialize);
        callMethod = StringUtils.trim(callMethod);
        addresses = StringUtils.trim(addresses);
        weights = StringUtils.trim(weights);
    }

    /**
     * Call method and serialization are compared ignoring case, so "SYNC" or "Hessian" pass.
     * addresses is only required when subscribe is false, and a callback object only when
     * callMethod is callback.
     */
    protected void checkParameters() {
        Assert.notNull(serviceName, "Pegasus' serviceName property cannot be null.");
        Assert.notNull(serviceInterface, "Pegasus' serviceInterface property cannot be null.");
        Assert.notNull(serialize, "Pegasus' serialize property cannot be null.");
        Assert.notNull(callMethod, "Pegasus' callMethod property cannot be null.");
        if(!subscribe) {
            Assert.notNull(addresses, "Pegasus' addresses property cannot be null while not using subscribe mode.");
        }

        if(!("sync".equalsIgnoreCase(callMethod) ||
                "callback".equalsIgnoreCase(callMethod) ||
                "future".equalsIgnoreCase(callMethod) ||
                "oneway".equalsIgnoreCase(callMethod))) {

            throw new IllegalArgumentException("Pegasus call method only support[sync, callback, future, oneway].");
        }

        if(!("hessian".equalsIgnoreCase(serialize) ||
                "java".equalsIgnoreCase(serialize))) {
            throw new IllegalArgumentException("Serialize["+serialize+"] is not supported, Pegasus only support "+
                    "[hessian, java] now.");
        }

        if("callback".equalsIgnoreCase(callMethod) && callback == null) {
            throw new IllegalArgumentException("Field 'callback' must be supplied, if you use call method 'callback'.");
        }
    }

    @SuppressWarnings("unchecked")
    protected void generateLocalStub() throws ClassNotFoundException {
        // The identifier is serviceName joined to the incremented counter, e.g. a counter value of
        // 3 gives "orderService_3".
        stubIdentifier = serviceName +"_"+ identifierFactor.addAndGet(1L);
        // If no class has this name, Class.forName throws ClassNotFoundException, which surfaces
        // from init wrapped in RpcException.
        stubType = (Class<StubType>) Class.forName(serviceInterface);
        RpcMetadata metadata = new RpcMetadata(serviceName, stubIdentifier, callMethod
                ,serialize, timeout, callback, writeBufferLimit);
        metadata.setClusterMeta(parseClusterMeta());

        // Proxy.newProxyInstance accepts only interfaces, so serviceInterface must name one. Every
        // call on the stub goes to ProxyInvoker.invoke with the metadata built above and an invoke
        // handler built from customizedInvokeFilters.
        stub = (StubType) Proxy.newProxyInstance(ProxyBeanFactory.class.getClassLoader(), new Class<?>[]{stubType}
                ,new ProxyInvoker(metadata
                        , InvocationInvokeHandlerFactory.createInvokeHandler(customizedInvokeFilters)));
    }

    /**
     * 注册服务提供者列表
     */
    private void registerProviders() {
        // Subscribe mode leaves provider discovery to clientManager by service name; otherwise the
        // configured address list is registered directly.
        if(subscribe) {
            clientManager.subscribeClients(serviceName);
        } else {
            registerWithAddressAndWeight();
        }
    }

    /**
     * 以地址+权重的形式注册服务提供者
     */
    private void registerWithAddressAndWeight() {
        logger.info("Service["+serviceName+"]'s address is set manually to["+addresses+"].");
        // Addresses are comma-separated, and a blank value gives an empty array, so nothing gets
        // registered.
        String[] addrArray = StringUtils.isNotBlank(addresses) ? addresses.split(",") : new String[0];
        int[] weightArray = new int[addrArray.length];
        // Example: addresses "hostA:9000,hostB:9000" with weights "3,5" registers weights 3 and 5.
        // With weights "3" the sizes differ and an RpcException is thrown. With no weights, both
        // get 1.
        if(weights != null && weights.length() > 0) {
            String[] weightStrArray = weights.trim().split(",");
            if(weightStrArray.length != addrArray.length)
                throw new RpcException("Service["+serviceName+"]'s address size must be equal to weights size.");

            for (int i = 0; i < weightArray.length; i++) {
                // A non-numeric entry makes parseInt throw NumberFormatException, which init
                // wraps. The values accepted are 0 to 10 inclusive.
                weightArray[i] = Integer.parseInt(weightStrArray[i].trim());

                if(weightArray[i] > 10 || weightArray[i] < 0)
                    throw new RpcException("Service["+serviceName+"]'s weight can not be greater than "+
                            "10 or less than 1, actual: " + weights);
            }
        } else {
            // 默认情况下所有提供者的权重都为1
            for (int i = 0; i < weightArray.length; i++) {
                weightArray[i] = 1;
            }
        }

        // A registration failing with RpcException is logged and skipped, so the remaining
        // addresses are still registered and init still succeeds.
        for(int i=0; i<addrArray.length; i++) {
            try {
                clientManager.registeClient(serviceName, addrArray[i].trim(), weightArray[i]);
            } catch(RpcException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getSerialize() {
        return serialize;
    }

    public void setSerialize(String serialize) {
        this.serialize = serialize;
    }

    public String getCallMethod() {
        return callMethod;
    }

    public void setCallMethod(String callMethod) {
        this.callMethod = callMethod;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getWeights() {
        return weights;
    }

    public void setWeights(String weights) {
        this.weights = weights;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public ServiceCallback getCallback() {
        return callback;
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public StubType getStub() {
        return stub;
    }

    public Class<StubType> getStubType() {
        return stubType;
    }

    public void setStubType(Class<StubType> stubType) {
        this.stubType = stubType;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
