/*
 * Checks the console's lifecycle. It answers on the configured port once the fixture's registry is
 * up, and lists a client after a stub is built. It must not open its port while
 * pegasus.console.enabled is false.
 */
package com.prinerel.pegasus.console;

import static com.prinerel.pegasus.console.ConsoleFixture.ADDRESS;
import static com.prinerel.pegasus.console.ConsoleFixture.SERVICE;
import static com.prinerel.pegasus.console.ConsoleFixture.get;
import static com.prinerel.pegasus.console.ConsoleFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleServerTest {

    @BeforeClass
    public static void startServer() {
        ConsoleFixture.start();
    }

    @Test
    public void comesUpOnThePortPropertyWithTheServerAndListsClientAndServer() throws Exception {
        // nothing but the ServiceRegistry started the console
        assertTrue(page("services").contains("SERVER<br />"));
        // Building a stub, without making any call, is enough for the services page to list the
        // client side.
        ConsoleFixture.stub(SERVICE, ADDRESS, "sync", 5000, null);
        assertTrue(page("services").contains("CLIENT<br />"));
    }

    @Test
    public void staysOffWhileDisabled() throws Throwable {
        ConsoleServer console = ConsoleServer.getServer();
        System.setProperty("pegasus.console.enabled", "false");
        try {
            // With the property false, stop then start must leave nothing listening, so the GET
            // gets a ConnectException. If the GET succeeds instead, the AssertionError from fail
            // is not caught here.
            console.stop();
            console.start();
            get("services");
            fail("the disabled console answered");
        } catch (ConnectException expected) {
        } finally {
            // Cleared in finally, so a failure here does not leave the console disabled for the
            // start below or for other tests.
            System.clearProperty("pegasus.console.enabled");
        }
        console.start();
        assertEquals(200, get("services").status);
    }
}
