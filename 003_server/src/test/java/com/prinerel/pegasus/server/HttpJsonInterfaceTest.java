package com.prinerel.pegasus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;
import com.prinerel.pegasus.server.util.JsonBinder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpJsonInterfaceTest {

    private static ServiceRegistry registry;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServers.freePort();
        registry = TestServers.start("http", TestServers.freePort(), port, null);
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        registry.destroy();
    }

    static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static Map<String, String> get(String pathAndQuery) throws Exception {
        return JsonBinder.getNonNullBinder().toMap(read((HttpURLConnection) new URL(base + pathAndQuery).openConnection()));
    }

    @Test
    public void getWithParametersCallsTheServiceByItsTail() throws Exception {
        Map<String, String> result = get("/rpc.json?_service=demoService_1.0.0&_method=add&a=2&b=40");
        assertEquals("success", result.get("type"));
        assertEquals("42", result.get("result"));
    }

    @Test
    public void getWithJsonParam() throws Exception {
        Map<String, String> result = get("/rpc.json?_service=" + URLEncoder.encode(TestServers.SERVICE, "UTF-8")
                + "&_method=hello&_param=" + URLEncoder.encode("{\"name\":\"bob\"}", "UTF-8"));
        assertEquals("success", result.get("type"));
        assertEquals("hello bob", result.get("result"));
    }

    @Test
    public void methodNamedLikeAMethodOfClassIsServed() throws Exception {
        assertEquals("demo", get("/rpc.json?_service=demoService_1.0.0&_method=getName").get("result"));
    }

    @Test
    public void postForm() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/rpc.json").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("_service=demoService_1.0.0&_method=hello&name=ann".getBytes("UTF-8"));
        }
        Map<String, String> result = JsonBinder.getNonNullBinder().toMap(read(connection));
        assertEquals("hello ann", result.get("result"));
    }

    @Test
    public void badRequestsAnswerTheErrorAsJsonAndAreCounted() throws Exception {
        EventRecorder.EVENTS.clear();
        for (String query : new String[]{"_method=add&a=1&b=2", "_service=noService&_method=add&a=1&b=2",
                "_service=demoService_1.0.0&_method=add&a=x&b=2"}) {
            Map<String, String> result = get("/rpc.json?" + query);
            assertEquals(query, "failure", result.get("type"));
            assertNotNull(query, result.get("error"));
        }
        Thread.sleep(200);
        int decodeFailures = 0;
        for (Event event : EventRecorder.EVENTS) {
            decodeFailures += "process-decode-json-failed".equals(event.getType()) ? 1 : 0;
        }
        assertEquals(3, decodeFailures);
    }

    @Test
    public void otherPathAnswersTheWelcomePage() throws Exception {
        String page = read((HttpURLConnection) new URL(base + "/index").openConnection());
        assertTrue(page, page.startsWith("Welcome to pegasus' 'http-json' interface"));
    }

    @Test
    public void heartbeatServiceAnswers() throws Exception {
        assertEquals("heartbeat", get("/rpc.json?_service=heartbeatService&_method=heartbeat").get("type"));
    }
}
