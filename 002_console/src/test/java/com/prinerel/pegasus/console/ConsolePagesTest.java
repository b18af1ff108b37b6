/*
 * Tests the console that ConsoleFixture starts, mostly over HTTP; one case drives a MainServlet
 * directly. Most tests need only the running console. The main-page test runs
 * ConsoleFixture.traffic() and checks the counts it leaves, while the exceptions test makes its
 * own calls to EXTRA so its counts do not mix with those of SERVICE. The private count helpers
 * read the exception tables of the main page, and render calls a servlet with proxy request and
 * response objects.
 */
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
import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.console.ConsoleFixture.Response;
import com.prinerel.pegasus.console.html.servlet.MainServlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages that need no written statistics: scripts, errors, recent exceptions, provider status.
 */
public class ConsolePagesTest {

    @BeforeClass
    public static void startServer() {
        // Loads ConsoleFixture, which starts the registry and the console once per JVM.
        ConsoleFixture.start();
    }

    @Test
    public void servesThePagesScriptsFromTheClassPathAnd404ForAnythingElse() throws Exception {
        // jQuery and doT from the console's jar, the AnyChart stand-in from the stubs' jar
        String[][] scripts = {{"js/jquery.min.js", "jQuery"}, {"js/doT.js", "doT"}, {"js/AnyChart.js", "AnyChart"}};
        // Each script must come back with status 200, a JavaScript content type and a body that
        // contains the library's name.
        for (String[] script : scripts) {
            Response response = get(script[0]);
            assertEquals(script[0], 200, response.status);
            assertTrue(script[0], response.contentType.contains("javascript"));
            assertTrue(script[0], response.body.contains(script[1]));
        }
        assertEquals(404, get("nothing-here").status);
        // "js" is a directory on the class path, not a file, and must still answer 404.
        assertEquals(404, get("js").status);
    }

    @Test
    public void chartWithoutARequiredParameterOrWithAnUnknownTypeIsAnError() throws Exception {
        // type=1 and the other parameters are valid, so the missing view alone causes the 500.
        Response noView = get("charts?isClient=true&service=s&method=m&type=1");
        assertEquals(500, noView.status);
        assertTrue(noView.body.contains("params[ view ] must not be null"));
        // Every parameter is given, but type 4 lies outside 1 to 3.
        Response badType = get("charts?isClient=true&service=s&method=m&type=4&view=hour");
        assertEquals(500, badType.status);
        assertTrue(badType.body.contains("type's value can only be one of [1,2,3]"));
    }

    @Test
    public void chartOfADayWithoutDataHasEmptySeries() throws Exception {
        for (String type : new String[]{"2", "3"}) {
            JsonNode series = script(page("charts?isClient=true&service=s&method=m&view=hour&date=1999-01-01&type=" + type), "chartData");
            // Every series in chartData must be empty for a day that has no files.
            for (JsonNode points : series) {
                assertEquals(type, 0, points.size());
            }
        }
    }

    @Test
    public void aPageRequestRendersItsOwnParametersWhileAnotherRequestRuns() throws Exception {
        final CountDownLatch firstReadsTheView = new CountDownLatch(1);
        final CountDownLatch secondDone = new CountDownLatch(1);
        // The overridden getInputStream stalls the first request that reaches it until the second
        // request has finished, so both requests are inside the same servlet at once.
        final MainServlet servlet = new MainServlet() {
            @Override
            protected InputStream getInputStream(String uri) {
                // Only the first caller sees a count above zero. After its countDown, the second
                // request passes straight through.
                if (firstReadsTheView.getCount() > 0) {
                    firstReadsTheView.countDown();
                    try {
                        secondDone.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.getInputStream(uri);
            }
        };
        // The first render runs on this single worker thread while the test thread makes the
        // second.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String> first = executor.submit(new Callable<String>() {
                public String call() throws Exception {
                    return render(servlet, "2000-01-02");
                }
            });
            firstReadsTheView.await(10, TimeUnit.SECONDS);
            // The second request, made while the first is stalled, must render its own date.
            assertTrue(render(servlet, "2000-01-03").contains("var currentDate = '2000-01-03'"));
            // The first request is released only after the second page has been checked. It must
            // still show its own date, so neither request takes the other's parameter.
            secondDone.countDown();
            assertTrue(first.get(10, TimeUnit.SECONDS).contains("var currentDate = '2000-01-02'"));
        } finally {
            // shutdownNow interrupts the worker if the test failed while the worker was stalled.
            executor.shutdownNow();
        }
    }

    @Test
    public void anInvokeFailureWithoutARequestIsCountedAsAnUnknownMethod() throws Exception {
        Client client = new Client(ADDRESS, null);
        // An invoke-failed event with an error but no request. The console must count it under
        // service "unknown-service" exactly once.
        Notifications.notify(Event.Events.create("invoke-failed", client).setError(new RpcException("no request")).get());
        ConsoleFixture.await("the failure without a request", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ConsoleFixture.exceptionCount("unknown-service") == 1;
            }
        }, 10000);
    }

    @Test
    public void mainPageCountsExceptionsByTypeAndShowsTheDeadProvider() throws Exception {
        // traffic runs at most once per JVM, so this test sees the same counts whether it runs
        // first or after other tests.
        ConsoleFixture.traffic();
        String main = page("main");
        JsonNode status = script(main, "serverStatus");
        // Only the provider at DOWN_PORT is listed, and it must be both dead and picked off.
        assertEquals(1, status.size());
        assertEquals("127.0.0.1:" + DOWN_PORT, status.get(0).get("ip").asText());
        assertTrue(status.get(0).get("dead").asBoolean() && status.get(0).get("pickOff").asBoolean());
        JsonNode client = script(main, "clientExceptions");
        assertEquals(2, count(client, "java.lang.IllegalStateException", "fail"));
        // The 300 ms timeout appears on the client as NetTimeoutException, while the server counts
        // the same call as a plain RpcException.
        assertEquals(1, count(client, "com.prinerel.pegasus.common.rpc.exception.NetTimeoutException", "sleep"));
        // The call to the down provider is counted under DOWN, not SERVICE, hence the
        // four-argument count.
        assertEquals(1, count(client, "com.prinerel.pegasus.common.RpcException", ConsoleFixture.DOWN, "hello"));
        JsonNode server = script(main, "serverExceptions");
        assertEquals(2, count(server, "java.lang.IllegalStateException", "fail"));
        assertEquals(1, count(server, "com.prinerel.pegasus.common.RpcException", "sleep"));
    }

    @Test
    public void exceptionsPageKeepsTheTenLatestStackTracesOfTheChosenMethodAndSide() throws Exception {
        CountedService extra = ConsoleFixture.stub(EXTRA, ADDRESS, "sync", 5000, null);
        // Twelve calls, boom-10 to boom-21. Two-digit numbers keep the TreeSet's string order the
        // same as the call order.
        for (int i = 10; i < 22; i++) {
            try {
                extra.fail("boom-" + i);
            } catch (IllegalStateException expected) {
            }
        }
        ConsoleFixture.await("the exceptions of the extra service", new BooleanSupplier() {
            public boolean getAsBoolean() {
                // 12 client and 12 server exceptions make 24. Waiting for both sides keeps the
                // pages from being read before the server side is counted.
                return ConsoleFixture.exceptionCount(EXTRA) == 24;
            }
        }, 10000);
        String query = "exceptionType=java.lang.IllegalStateException&service=" + encode(EXTRA) + "&method=fail";
        for (String isClient : new String[]{"true", "false"}) {
            // The exceptions page is read for each side with the same type, service and method.
            JsonNode messages = script(page("exceptions?isClient=" + isClient + "&" + query), "messages");
            Set<String> booms = new TreeSet<String>();
            for (JsonNode message : messages) {
                assertEquals("127.0.0.1", message.get("host").asText());
                // Pulls the boom number out of each stack trace; the trace must also name the
                // service method that threw.
                Matcher matcher = Pattern.compile("IllegalStateException: (boom-\\d+)").matcher(message.get("message").asText());
                assertTrue(matcher.find());
                assertTrue(message.get("message").asText().contains("CountedServiceImpl.fail"));
                booms.add(matcher.group(1));
            }
            // Only the ten latest traces are kept per method and side, so boom-10 and boom-11 are
            // dropped.
            assertEquals(isClient, "[boom-12, boom-13, boom-14, boom-15, boom-16, boom-17, boom-18, boom-19, boom-20, boom-21]",
                    booms.toString());
        }
        // The main page still counts all twelve client exceptions, not only the ten traces kept.
        assertEquals(12, count(script(page("main"), "clientExceptions"), "java.lang.IllegalStateException", EXTRA, "fail"));
        // A method with no exceptions of that type gets no messages assignment at all, so script
        // returns null.
        assertNull(script(page("exceptions?isClient=true&" + query.replace("method=fail", "method=hello")), "messages"));
    }

    private static int count(JsonNode exceptions, String type, String method) {
        return count(exceptions, type, ConsoleFixture.SERVICE, method);
    }

    /**
     * Returns the count of the first entry matching type, service and method, or 0 when none
     * matches, so a missing row and a zero count look the same.
     */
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

    /** The page a servlet renders for a GET with this date, called as Jetty calls it. */
    private static String render(HttpServlet servlet, final String date) throws Exception {
        // Collects everything the servlet writes to its output stream.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        InvocationHandler handler = new InvocationHandler() {
            // One handler backs both proxies, so calls on the request and on the response all go
            // through it.
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getParameter")) {
                    // Only the "date" parameter has a value; every other parameter comes back
                    // null, as if it were not given.
                    return "date".equals(args[0]) ? date : null;
                }
                if (method.getName().equals("getOutputStream")) {
                    return new ServletOutputStream() {
                        public void write(int b) {
                            body.write(b);
                        }
                    };
                }
                // Every other method on either proxy returns null.
                return null;
            }
        };
        ClassLoader loader = ConsolePagesTest.class.getClassLoader();
        // The proxies implement only the HTTP interfaces; the casts to the plain servlet types
        // select the service(ServletRequest, ServletResponse) overload.
        servlet.service((ServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class}, handler),
                (ServletResponse) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletResponse.class}, handler));
        // The collected bytes are decoded as UTF-8.
        return new String(body.toByteArray(), "UTF-8");
    }
}
