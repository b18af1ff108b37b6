/*
 * Checks the statistics the fixture's traffic produced in three ways, all after one shared wait:
 * the per-type files against the expected call counts, the console pages against those files, and
 * the collect service's received statistics and exceptions against the expected totals. Every test
 * walks EXPECTED, whose rows the casts read as side flag (true for client), service, method, then
 * the expected counts in TYPES order from index 3. The page checks compare with what number reads
 * from the files, not with the literal counts, so they lean on the first test to tie files to
 * calls.
 */
package com.prinerel.pegasus.console;

import static com.prinerel.pegasus.console.ConsoleFixture.APP;
import static com.prinerel.pegasus.console.ConsoleFixture.COLLECTED;
import static com.prinerel.pegasus.console.ConsoleFixture.EXPECTED;
import static com.prinerel.pegasus.console.ConsoleFixture.SERVICE;
import static com.prinerel.pegasus.console.ConsoleFixture.encode;
import static com.prinerel.pegasus.console.ConsoleFixture.file;
import static com.prinerel.pegasus.console.ConsoleFixture.method;
import static com.prinerel.pegasus.console.ConsoleFixture.page;
import static com.prinerel.pegasus.console.ConsoleFixture.script;
import static com.prinerel.pegasus.console.ConsoleFixture.sum;
import static com.prinerel.pegasus.console.ConsoleFixture.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinerel.pegasus.console.comm.Constant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one test class that waits for StatisticsContext's scheduled (per minute) write of the fixture's
 * traffic; its three tests share that one wait.
 */
public class StatisticsWriteTest {

    /**
     * Order matters: index i names the file type whose expected count sits in row[3 + i], and
     * assertShowsTheFiles pairs it by index with the page's field names.
     */
    private static final String[] TYPES = {"total", "success", "failure", "timeout"};

    @BeforeClass
    public static void awaitWrite() throws Exception {
        // Runs once before any test, so all three share the one scheduled write instead of each
        // waiting a minute.
        ConsoleFixture.awaitWrite();
    }

    @Test
    public void listenersCountEveryCallOfBothSidesIntoTheFilesUnderTheAppPath() throws Exception {
        // Pins the base directory to the fixture's app name before any file under it is read.
        assertEquals("/app/" + APP + "/data/pegasus", Constant.BASE_PATH);
        for (Object[] row : EXPECTED) {
            for (int i = 0; i < TYPES.length; i++) {
                // Exact comparison (delta 0): for a row {true, SERVICE, "hello", 3, 2, 1, 0}, i =
                // 1 asserts that today's client "success" file for SERVICE.hello sums to 2.
                assertEquals(row[0] + " " + row[1] + "." + row[2] + " " + TYPES[i], (Integer) row[3 + i],
                        sum(file((Boolean) row[0], today(), (String) row[1], (String) row[2], TYPES[i])), 0);
            }
        }
        // service.info lies two levels above a type file (its parent's parent), and its first line
        // must be the service name.
        assertEquals(SERVICE, Files.readAllLines(file(true, today(), SERVICE, "hello", "total").getParentFile().getParentFile()
                .toPath().resolve("service.info"), StandardCharsets.UTF_8).get(0));
    }

    @Test
    public void pagesShowTheNumbersOfTheFiles() throws Exception {
        String main = page("main");
        // The detail view asks for server-side data of the one local host, so only server rows are
        // checked against it below.
        String detail = page("detail?isClient=false&host=127.0.0.1");
        for (Object[] row : EXPECTED) {
            // Only rows of SERVICE are looked up, because method() searches the page data under
            // that service.
            if (SERVICE.equals(row[1])) {
                // Client rows are read from the page's clientData script value, server rows from
                // serverData.
                String data = (Boolean) row[0] ? "clientData" : "serverData";
                assertShowsTheFiles(row, method(script(main, data), SERVICE, (String) row[2]));
                if (!(Boolean) row[0]) {
                    assertShowsTheFiles(row, method(script(detail, data), SERVICE, (String) row[2]));
                }
            }
        }
        // Both sides of the traffic ran on loopback, so each IP list holds just that one address.
        assertEquals("[\"127.0.0.1\"]", script(main, "serverIPs").toString());
        assertEquals("[\"127.0.0.1\"]", script(main, "clientIPs").toString());

        // The chart asks for client-side SERVICE.hello, so the checks below rely on EXPECTED[0]
        // being that row; the service name is encoded because it is a query value.
        String chart = "charts?isClient=true&service=" + encode(SERVICE) + "&method=hello";
        JsonNode counts = script(page(chart + "&type=1&view=hour"), "chartData");
        // The hour view's points split the day's count, so their sum must equal the file total.
        assertEquals(number(EXPECTED[0], "total"), values(counts.get("total")), 0);
        assertEquals(number(EXPECTED[0], "success"), values(counts.get("success")), 0);
        JsonNode tps = script(page(chart + "&type=2&view=minute"), "chartData");
        // Each per-minute point holds that minute's calls divided by 60, so the points sum to
        // total / 60; for a total of 120 they add up to 2.0, within 0.01 for rounding.
        assertEquals(number(EXPECTED[0], "total") / 60, values(tps.get("tps")), 0.01);
        JsonNode rt = script(page(chart + "&type=3&view=minute"), "chartData");
        double max = 0;
        // The largest point of the max_elapsed series must match the largest value in the
        // max.elapsed file.
        for (JsonNode point : rt.get("max_elapsed")) {
            max = Math.max(max, point.get("value").asDouble());
        }
        assertEquals(max(file(true, today(), SERVICE, "hello", "max.elapsed")), max, 0);
    }

    @Test
    public void forceCollectSendsTheStatisticsAndExceptionsToTheCollectService() throws Exception {
        for (Object[] row : EXPECTED) {
            double total = 0;
            // Several collected entries can match one row, so their totals are added before
            // comparing.
            for (Map<String, Object> stat : COLLECTED.getStats()) {
                if (stat.get("isClient").equals(row[0]) && stat.get("service").equals(row[1]) && stat.get("method").equals(row[2])) {
                    // The total key carries the side as a prefix, for example "client.total" for a
                    // client row.
                    total += (Double) stat.get(((Boolean) row[0] ? "client." : "server.") + "total");
                }
            }
            assertEquals(row[0] + " " + row[1] + "." + row[2], (Integer) row[3], total, 0);
        }
        int booms = 0;
        for (Map<String, String> exception : COLLECTED.getExceptions()) {
            // Only failures of SERVICE.fail are counted; each must carry the exception type and a
            // message starting with its toString form.
            if (SERVICE.equals(exception.get("service")) && "fail".equals(exception.get("method"))) {
                assertEquals("java.lang.IllegalStateException", exception.get("exceptionType"));
                assertTrue(exception.get("message").startsWith("java.lang.IllegalStateException: boom"));
                booms++;
            }
        }
        // Four matches: two failing calls, each seen by both client and server.
        assertEquals("two on each side", 4, booms);
    }

    private static void assertShowsTheFiles(Object[] row, JsonNode method) {
        // The pages name the failure count "fail" where the files use "failure"; both arrays line
        // up by index.
        String[] fields = {"total", "success", "fail", "timeout"};
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(row[0] + " " + row[2] + " " + fields[i], number(row, TYPES[i]), method.get(fields[i]).asDouble(), 0);
        }
    }

    /** What the files hold for a row of EXPECTED (the first test compares them with the calls). */
    private static double number(Object[] row, String type) {
        // Sums today's file of the requested type for the row's side, service and method.
        return sum(file((Boolean) row[0], today(), (String) row[1], (String) row[2], type));
    }

    /**
     * Adds the "value" of every point in a chart series; an empty series gives 0.
     */
    private static double values(JsonNode points) {
        double sum = 0;
        for (JsonNode point : points) {
            sum += point.get("value").asDouble();
        }
        return sum;
    }

    private static double max(File file) throws Exception {
        double max = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Each line holds space-separated fields, and the second is the elapsed value;
            // starting at 0 makes an empty file give 0.
            max = Math.max(max, Double.parseDouble(line.split(" ")[1]));
        }
        return max;
    }
}
