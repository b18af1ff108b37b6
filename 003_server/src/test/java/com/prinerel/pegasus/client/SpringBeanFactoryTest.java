/*
 * Checks that a stub declared in a Spring XML bean file works once the server's address is added
 * to its bean definition.
 */
package com.prinerel.pegasus.client;

import static org.junit.Assert.assertEquals;

import com.prinerel.pegasus.server.DemoService;
import com.prinerel.pegasus.server.TestServers;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

public class SpringBeanFactoryTest {

    @Test
    public void aBeanFileDeclaresAWorkingStub() throws Exception {
        int port = TestServers.freePort();
        ServiceRegistry registry = ClientTestSupport.startServer(port, "client-test/spring");
        try {
            DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
            // Only reads the definitions here; no bean is created until getBean.
            new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions(new ClassPathResource("com/prinerel/pegasus/client/client-beans.xml"));
            // the port is only known now
            beanFactory.getBeanDefinition("demoService").getPropertyValues().add("addresses", "127.0.0.1:" + port);
            // getBean creates the stub with the added address, and the call must reach the server.
            assertEquals("hello spring", beanFactory.getBean("demoService", DemoService.class).hello("spring"));
        } finally {
            registry.destroy();
        }
    }
}
