/*
 * Lets Spring build the stub: Spring calls afterPropertiesSet after injecting properties, which
 * runs init(), and getObject then hands out the single shared proxy.
 */
package com.prinerel.pegasus.client.rpc.proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class ProxySpringBeanFactory extends ProxyBeanFactory<Object>
        implements FactoryBean, InitializingBean {

    @Override
    public Object getObject() throws Exception {
        return stub;
    }

    @Override
    public Class<?> getObjectType() {
        return stubType;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }
}
