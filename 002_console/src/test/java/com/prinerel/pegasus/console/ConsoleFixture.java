/*
 * Shared setup for the console tests. A static block runs once per JVM when the class first loads:
 * it sets the system properties the console reads, registers a cleanup hook and starts a
 * ServiceRegistry serving the test services. traffic() makes one known set of calls, which
 * EXPECTED describes, and waits until the console has counted their exceptions. awaitWrite() then
 * waits until the per-minute files hold those counts. The remaining helpers fetch console pages
 * over HTTP, pull JSON out of their scripts and read the statistics files.
 */
package com.prinerel.pegasus.console;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinerel.aries.inbound.PegasusStatCollectServiceImpl;
import com.prinerel.orion.util.net.NetUtil;
import com.prinerel.pegasus.client.rpc.async.ServiceCallback;
import com.prinerel.pegasus.client.rpc.proxy.ProxyBeanFactory;
import com.prinerel.pegasus.client.rpc.support.ClientContext;
import com.prinerel.pegasus.common.RpcException;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;
import com.prinerel.pegasus.console.listener.client.ServerStatusListener.ServerStatus;
import com.prinerel.pegasus.console.listener.client.ServerStatusListener.ServerStatusContext;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * One JVM for all console tests: before anything of the console loads it moves the console to a free
 * port, its files to /app/pegasus-console-test-... (removed when the JVM exits) and the aries collect
 * service to the stand-in served here; then a ServiceRegistry serves {@link CountedService} (the
 * console comes up with it). {@link #traffic()} calls it once for real in every mode.
 */
final class ConsoleFixture {

    /**
     * Services are keyed by these URL-like names; file() keeps only the part after the last slash
     * as a directory name.
     */
    static final String SERVICE = "http://service.console.test/countedService_1.0.0";
    static final String EXTRA = "http://service.console.test/extraService_1.0.0";
    /**
     * Nothing ever binds DOWN_PORT, so calls to this service fail on the network.
     */
    static final String DOWN = "http://service.console.test/downService_1.0.0";
    static final String ARIES = "http://service.prinerel.com/ariesInboundService/pegasusStatCollectService_1.0.0";

    static final String LOCAL_IP = NetUtil.getLocalHost();
    /**
     * nanoTime in hex makes the directory name differ from one run to the next.
     */
    static final String APP = "pegasus-console-test-" + Long.toHexString(System.nanoTime());
    /**
     * Each port comes from freePort, which binds port 0 and closes the socket right away.
     */
    static final int CONSOLE_PORT = freePort();
    static final int PORT = freePort();
    static final int DOWN_PORT = freePort();
    static final String ADDRESS = "127.0.0.1:" + PORT;
    static final PegasusStatCollectServiceImpl COLLECTED = new PegasusStatCollectServiceImpl();

    /** side (client?), service, method, total, success, failure, timeout of {@link #traffic()} */
    static final Object[][] EXPECTED = {
            {true, SERVICE, "hello", 6, 6, 0, 0},
            {true, SERVICE, "fail", 2, 0, 2, 0},
            {true, SERVICE, "sleep", 1, 0, 1, 1},
            {true, DOWN, "hello", 1, 0, 1, 0},
            {false, SERVICE, "hello", 6, 6, 0, 0},
            {false, SERVICE, "fail", 2, 0, 2, 0},
            {false, SERVICE, "sleep", 1, 0, 1, 1},
    };

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Both flags are read and set only inside synchronized static methods, so the traffic and the
     * write wait each run at most once per JVM.
     */
    private static boolean trafficDone;
    private static boolean written;

    static {
        // These are set before registry.init below, so they are already in place when the console
        // starts with the registry.
        System.setProperty("pegasus.console.port", String.valueOf(CONSOLE_PORT));
        System.setProperty("appPathName", APP);
        System.setProperty("forceCollect", "true");
        System.setProperty(ARIES, ADDRESS);
        // This is read before anything is written. The hook therefore removes /app itself only if
        // it did not exist when the fixture loaded.
        final boolean appExisted = new File("/app").exists();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                delete(new File("/app", APP));
                if (!appExisted) {
                    new File("/app").delete();
                }
            }
        }));
        // One implementation class serves both SERVICE and EXTRA, so their counts are kept apart
        // only by service name. COLLECTED is also a static field, so tests can reach the instance
        // that receives calls to ARIES.
        Map<String, Object> services = new HashMap<String, Object>();
        services.put(SERVICE, new CountedServiceImpl());
        services.put(EXTRA, new CountedServiceImpl());
        services.put(ARIES, COLLECTED);
        ServiceRegistry registry = new ServiceRegistry();
        registry.setServiceTypes("binary");
        registry.setPort(PORT);
        registry.setServices(services);
        try {
            registry.init();
        } catch (Exception e) {
            // A failed start is rethrown unchecked from the static block. The class then fails to
            // initialise for every test that touches it.
            throw new IllegalStateException(e);
        }
    }

    private ConsoleFixture() {
    }

    /**
     * Calling any static member loads the class and runs the static block once. This empty method
     * gives test classes a named way to trigger that.
     */
    static void start() {
        // the static block has run
    }

    /**
     * Builds a client proxy for CountedService with the given address, call method and timeout.
     * callback may be null except in "callback" mode, where init refuses to run without one.
     */
    static CountedService stub(String service, String address, String callMethod, int timeout, ServiceCallback callback) {
        ProxyBeanFactory<CountedService> factory = new ProxyBeanFactory<CountedService>();
        factory.setServiceName(service);
        factory.setServiceInterface(CountedService.class.getName());
        factory.setAddresses(address);
        factory.setCallMethod(callMethod);
        factory.setTimeout(timeout);
        factory.setCallback(callback);
        factory.init();
        return factory.getStub();
    }

    /**
     * Calls {@link #SERVICE} once for {@link #EXPECTED}: successes in all four modes, then service exceptions,
     * a timeout and a call to a provider that is down; returns once the listeners have taken the exceptions and
     * the provider that is down has been picked off (three unanswered heartbeats).
     */
    static synchronized void traffic() throws Exception {
        if (trafficDone) {
            return;
        }
        // The flag is set before any call is made. If traffic throws, later calls return at once
        // instead of calling again and doubling the counts.
        trafficDone = true;
        // Three sync calls plus one each in future, callback and oneway modes give the 6 hello
        // calls EXPECTED lists for each side.
        CountedService sync = stub(SERVICE, ADDRESS, "sync", 5000, null);
        for (int i = 0; i < 3; i++) {
            sync.hello("sync");
        }
        stub(SERVICE, ADDRESS, "future", 5000, null).hello("future");
        // Blocks until the future-mode call has answered before the next mode is tried.
        ClientContext.getFuture().get();
        final CountDownLatch called = new CountDownLatch(1);
        stub(SERVICE, ADDRESS, "callback", 5000, new ServiceCallback() {
            public void callback(Object result) {
                called.countDown();
            }

            public void serviceException(Throwable e) {
            }

            public void frameworkException(RpcException e) {
            }
        }).hello("callback");
        // The result of await is not checked, so a callback that never arrives does not fail the
        // test here.
        called.await(10, TimeUnit.SECONDS);
        stub(SERVICE, ADDRESS, "oneway", 5000, null).hello("oneway");
        // Each fail call comes back as the service's IllegalStateException, giving 2 failures on
        // each side.
        for (int i = 0; i < 2; i++) {
            try {
                sync.fail("boom");
            } catch (IllegalStateException expected) {
            }
        }
        try {
            // The service sleeps 1500 ms against a 300 ms timeout, so the client gets an
            // RpcException. EXPECTED counts this as one failure and one timeout on each side.
            stub(SERVICE, ADDRESS, "sync", 300, null).sleep(1500);
        } catch (RpcException expected) {
        }
        try {
            // The stub targets a port nothing listens on, so this is the one failure counted under
            // DOWN.
            stub(DOWN, "127.0.0.1:" + DOWN_PORT, "sync", 5000, null).hello("down");
        } catch (RpcException expected) {
        }
        // client: fail 2, sleep (timeout) 1, down 1; server: fail 2, sleep (timeout) 1
        await("the exceptions of the traffic", new BooleanSupplier() {
            public boolean getAsBoolean() {
                ServerStatus down = ServerStatusContext.getAllServerStatus().get("127.0.0.1:" + DOWN_PORT);
                // 4 client exceptions and 3 server exceptions make 7 for SERVICE and DOWN
                // together. The provider at DOWN_PORT must also be marked dead before traffic
                // returns.
                return exceptionCount(SERVICE) + exceptionCount(DOWN) == 7 && down != null && down.isDead();
            }
        }, 10000);
    }

    /**
     * Adds every per-method exception count whose key names this service. The sum covers all
     * methods and exception types, on both sides, as the total of 7 in traffic shows.
     */
    static int exceptionCount(String service) {
        int count = 0;
        for (Map.Entry<Statistics, Integer> entry : StatisticsContext.getMethodExceptionCounts().entrySet()) {
            if (service.equals(entry.getKey().getService())) {
                count += entry.getValue();
            }
        }
        return count;
    }

    /** Waits (once, at most a minute and a half) for the per-minute write of {@link #traffic()}. */
    static synchronized void awaitWrite() throws Exception {
        // traffic runs first, so the files will eventually hold its calls.
        traffic();
        if (!written) {
            // The flag is set before the wait. After one timeout, later calls return without
            // waiting again.
            written = true;
            await("the scheduled write", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    for (Object[] row : EXPECTED) {
                        // Only the total and timeout columns of each EXPECTED row are compared, as
                        // sums over the day's minutes. A missing file sums to 0, so any row with a
                        // nonzero total keeps the loop waiting.
                        if (sum(file((Boolean) row[0], today(), (String) row[1], (String) row[2], "total")) != (Integer) row[3]
                                || sum(file((Boolean) row[0], today(), (String) row[1], (String) row[2], "timeout")) != (Integer) row[6]) {
                            return false;
                        }
                    }
                    return true;
                }
            }, 90000);
        }
    }

    static String today() {
        // The directory name is yyyyMMdd for the current day in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** A statistics file of this host, the peer being 127.0.0.1: e.g. client.total of a method. */
    static File file(boolean client, String date, String service, String method, String type) {
        // Client files sit under this host and then the peer; server files sit under the peer and
        // then this host. For example, a client call of hello on SERVICE is read from BASE_PATH,
        // today, LOCAL_IP, the loopback peer, countedService_1.0.0, hello, client.total.
        String dir = client ? LOCAL_IP + "/127.0.0.1" : "127.0.0.1/" + LOCAL_IP;
        return new File(Constant.BASE_PATH + "/" + date + "/" + dir + "/" + service.substring(service.lastIndexOf('/') + 1)
                + "/" + method + "/" + (client ? "client." : "server.") + type);
    }

    /** The sum of the values of a statistics file (lines "HHmm value"), 0 if it is missing. */
    static double sum(File file) {
        double sum = 0;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Each line is split on a space and its second field is added, so the line "1001
                // 4.0" adds 4.0.
                sum += Double.parseDouble(line.split(" ")[1]);
            }
        } catch (IOException e) {
            // A missing or unreadable file counts as 0 rather than failing, which lets awaitWrite
            // poll before the files exist.
            return 0;
        }
        return sum;
    }

    static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that holds on the last
        // check still passes. The thread sleeps 100 ms between checks.
        for (long deadline = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        }
    }

    /** The answer to GET /console/path. */
    static final class Response {
        final int status;
        final String body;
        final String contentType;

        Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    static Response get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + CONSOLE_PORT + "/console/" + path).openConnection();
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error codes, so bodies of 4xx and 5xx
        // responses are read from the error stream instead.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new Response(status, new String(out.toByteArray(), StandardCharsets.UTF_8), connection.getContentType());
    }

    /** The body of a page that must answer 200. */
    static String page(String path) throws IOException {
        Response response = get(path);
        if (response.status != 200) {
            throw new AssertionError(path + " answered " + response.status);
        }
        return response.body;
    }

    /** The JSON a page's script gives to a variable, the last time it does; null if it never does. */
    static JsonNode script(String page, String variable) throws IOException {
        // lastIndexOf picks the last assignment to the variable. The value starts just past " = ",
        // so for "chartData = " it starts 12 characters after the name begins.
        int index = page.lastIndexOf(variable + " = ");
        // readTree reads the JSON value that begins at that point.
        return index < 0 ? null : MAPPER.readTree(page.substring(index + variable.length() + 3));
    }

    /** The method of a service in a page's service table (clientData or serverData). */
    static JsonNode method(JsonNode services, String service, String method) {
        // Matches the service by its "name" first, then the method by its "name" within
        // methodList; the first match wins.
        for (JsonNode s : services) {
            if (service.equals(s.get("name").asText())) {
                for (JsonNode m : s.get("methodList")) {
                    if (method.equals(m.get("name").asText())) {
                        return m;
                    }
                }
            }
        }
        throw new AssertionError(service + "." + method + " is not listed in " + services);
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static int freePort() {
        // Port 0 asks the system for any free port. try-with-resources closes the socket,
        // releasing the port for the code that binds it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        // Children are deleted first because File.delete removes only empty directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
