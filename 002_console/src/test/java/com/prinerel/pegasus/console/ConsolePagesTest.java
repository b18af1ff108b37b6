package com.prinerel.pegasus.console;

import static com.prinerel.pegasus.console.ConsoleFixture.ADDRESS;
import static com.prinerel.pegasus.console.ConsoleFixture.DOWN_PORT;
import static com.prinerel.pegasus.console.ConsoleFixture.EXTRA;
import static com.prinerel.pegasus.console.ConsoleFixture.encode;
import static com.prinerel.pegasus.console.ConsoleFixture.get;
import static com.prinerel.pegasus.console.ConsoleFixture.page;
import static com.prinerel.pegasus.console.ConsoleFixture.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinerel.pegasus.console.ConsoleFixture.Response;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages that need no written statistics: scripts, errors, recent exceptions, provider status.
 */
public class ConsolePagesTest {

    @BeforeClass
    public static void startServer() {
        ConsoleFixture.start();
    }

    @Test
    public void servesThePagesScriptsFromTheClassPathAnd404ForAnythingElse() throws Exception {
        // jQuery and doT from the console's jar, the AnyChart stand-in from the stubs' jar
        String[][] scripts = {{"js/jquery.min.js", "jQuery"}, {"js/doT.js", "doT"}, {"js/AnyChart.js", "AnyChart"}};
        for (String[] script : scripts) {
            Response response = get(script[0]);
            assertEquals(script[0], 200, response.status);
            assertTrue(script[0], response.contentType.contains("javascript"));
            assertTrue(script[0], response.body.contains(script[1]));
        }
        assertEquals(404, get("nothing-here").status);
        assertEquals(404, get("js").status);
    }

    @Test
    public void chartWithoutARequiredParameterOrWithAnUnknownTypeIsAnError() throws Exception {
        Response noView = get("charts?isClient=true&service=s&method=m&type=1");
        assertEquals(500, noView.status);
        assertTrue(noView.body.contains("params[ view ] must not be null"));
        Response badType = get("charts?isClient=true&service=s&method=m&type=4&view=hour");
        assertEquals(500, badType.status);
        assertTrue(badType.body.contains("type's value can only be one of [1,2,3]"));
    }

    @Test
    public void mainPageCountsExceptionsByTypeAndShowsTheDeadProvider() throws Exception {
        ConsoleFixture.traffic();
        String main = page("main");
        JsonNode status = script(main, "serverStatus");
        assertEquals(1, status.size());
        assertEquals("127.0.0.1:" + DOWN_PORT, status.get(0).get("ip").asText());
        assertTrue(status.get(0).get("dead").asBoolean() && status.get(0).get("pickOff").asBoolean());
        JsonNode client = script(main, "clientExceptions");
        assertEquals(2, count(client, "java.lang.IllegalStateException", "fail"));
        assertEquals(1, count(client, "com.prinerel.pegasus.common.rpc.exception.NetTimeoutException", "sleep"));
        assertEquals(1, count(client, "com.prinerel.pegasus.common.RpcException", ConsoleFixture.DOWN, "hello"));
        JsonNode server = script(main, "serverExceptions");
        assertEquals(2, count(server, "java.lang.IllegalStateException", "fail"));
        assertEquals(1, count(server, "com.prinerel.pegasus.common.RpcException", "sleep"));
    }

    @Test
    public void exceptionsPageKeepsTheTenLatestStackTracesOfTheChosenMethodAndSide() throws Exception {
        CountedService extra = ConsoleFixture.stub(EXTRA, ADDRESS, "sync", 5000, null);
        for (int i = 10; i < 22; i++) {
            try {
                extra.fail("boom-" + i);
            } catch (IllegalStateException expected) {
            }
        }
        ConsoleFixture.await("the exceptions of the extra service", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ConsoleFixture.exceptionCount(EXTRA) == 24;
            }
        }, 10000);
        String query = "exceptionType=java.lang.IllegalStateException&service=" + encode(EXTRA) + "&method=fail";
        for (String isClient : new String[]{"true", "false"}) {
            JsonNode messages = script(page("exceptions?isClient=" + isClient + "&" + query), "messages");
            Set<String> booms = new TreeSet<String>();
            for (JsonNode message : messages) {
                assertEquals("127.0.0.1", message.get("host").asText());
                Matcher matcher = Pattern.compile("IllegalStateException: (boom-\\d+)").matcher(message.get("message").asText());
                assertTrue(matcher.find());
                assertTrue(message.get("message").asText().contains("CountedServiceImpl.fail"));
                booms.add(matcher.group(1));
            }
            assertEquals(isClient, "[boom-12, boom-13, boom-14, boom-15, boom-16, boom-17, boom-18, boom-19, boom-20, boom-21]",
                    booms.toString());
        }
        assertEquals(12, count(script(page("main"), "clientExceptions"), "java.lang.IllegalStateException", EXTRA, "fail"));
        assertNull(script(page("exceptions?isClient=true&" + query.replace("method=fail", "method=hello")), "messages"));
    }

    private static int count(JsonNode exceptions, String type, String method) {
        return count(exceptions, type, ConsoleFixture.SERVICE, method);
    }

    private static int count(JsonNode exceptions, String type, String service, String method) {
        for (JsonNode exception : exceptions) {
            if (type.equals(exception.get("exceptionType").asText())) {
                for (JsonNode m : exception.get("methodExceptions")) {
                    if (service.equals(m.get("service").asText()) && method.equals(m.get("method").asText())) {
                        return m.get("count").asInt();
                    }
                }
            }
        }
        return 0;
    }
}
