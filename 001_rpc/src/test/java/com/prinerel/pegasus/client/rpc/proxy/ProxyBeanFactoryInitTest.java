/*
 * Checks that ProxyBeanFactory.init refuses bad settings. Each case starts from a factory that
 * names a service, uses Runnable as its interface and lists two addresses, then changes one
 * setting. It expects init to throw an RpcException with one fixed message whose cause carries the
 * reason.
 */
package com.prinerel.pegasus.client.rpc.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinerel.pegasus.common.RpcException;

import java.util.function.Consumer;

import org.junit.Test;

public class ProxyBeanFactoryInitTest {

    /**
     * Applies one setting to an otherwise complete factory. The two addresses matter for the
     * weight cases, where the number of weights is compared with them.
     */
    private static String refusal(Consumer<ProxyBeanFactory<Runnable>> setting) {
        ProxyBeanFactory<Runnable> factory = new ProxyBeanFactory<Runnable>();
        factory.setServiceName("init-test");
        factory.setServiceInterface(Runnable.class.getName());
        factory.setAddresses("127.0.0.1:1,127.0.0.1:2");
        setting.accept(factory);
        return refusal(factory);
    }

    private static String refusal(ProxyBeanFactory<Runnable> factory) {
        try {
            factory.init();
            // fail() throws an AssertionError, which the catch below does not take, so an init
            // that succeeds fails the test.
            fail();
            return null;
        } catch (RpcException e) {
            assertEquals("Initialize pegasus' proxy bean factory failed with service[init-test].", e.getMessage());
            return e.getCause().getMessage();
        }
    }

    @Test
    public void refusesAnUnknownCallMethod() {
        assertEquals("Pegasus call method only support[sync, callback, future, oneway].", refusal(f -> f.setCallMethod("async")));
    }

    @Test
    public void refusesAnUnknownSerialize() {
        assertEquals("Serialize[json] is not supported, Pegasus only support [hessian, java] now.", refusal(f -> f.setSerialize("json")));
    }

    @Test
    public void refusesCallbackModeWithoutACallback() {
        assertEquals("Field 'callback' must be supplied, if you use call method 'callback'.", refusal(f -> f.setCallMethod("callback")));
    }

    @Test
    public void refusesWeightsThatDoNotMatchTheAddresses() {
        // One weight for two addresses trips the size check before any range check runs.
        assertEquals("Service[init-test]'s address size must be equal to weights size.", refusal(f -> f.setWeights("1")));
    }

    @Test
    public void refusesAWeightOutOfRange() {
        // The allowed range is 1 to 10 inclusive. The message echoes the whole weights string, so
        // "1,11" and "-1,1" appear exactly as given.
        assertEquals("Service[init-test]'s weight can not be greater than 10 or less than 1, actual: 1,11", refusal(f -> f.setWeights("1,11")));
        assertEquals("Service[init-test]'s weight can not be greater than 10 or less than 1, actual: -1,1", refusal(f -> f.setWeights("-1,1")));
    }

    @Test
    public void aFailedInitFailsAgainRatherThanLeavingNoStub() {
        ProxyBeanFactory<Runnable> factory = new ProxyBeanFactory<Runnable>();
        factory.setServiceName("init-test");
        factory.setServiceInterface("no.such.Service");
        factory.setAddresses("127.0.0.1:1");
        // The interface class cannot be found, so the cause's message is the class name. The
        // second init must fail with the same cause instead of returning as if init had already
        // succeeded.
        assertEquals("no.such.Service", refusal(factory));
        assertEquals("no.such.Service", refusal(factory));
    }

    @Test
    public void refusesAnUnknownCluster() {
        assertEquals("Cluster[failsafe] is not supported, Pegasus only support [failfast, failover] now.", refusal(f -> f.setCluster("failsafe")));
    }
}
