/*
 * Writes a day of client statistics for two peers straight through MoniInfoStoService, then reads
 * that day's main, detail and chart pages to check how they combine the rows. Method m has calls
 * from both peers at 10:01 and from one peer at 10:05, plus an all-zero row at 11:00. Method busy
 * has 1800 calls in each of two minutes, for the hourly TPS.
 */
package com.prinerel.pegasus.console;

import static com.prinerel.pegasus.console.ConsoleFixture.LOCAL_IP;
import static com.prinerel.pegasus.console.ConsoleFixture.encode;
import static com.prinerel.pegasus.console.ConsoleFixture.method;
import static com.prinerel.pegasus.console.ConsoleFixture.page;
import static com.prinerel.pegasus.console.ConsoleFixture.script;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinerel.pegasus.console.comm.Constant.StatiType;
import com.prinerel.pegasus.console.service.MoniInfoStoService;
import com.prinerel.pegasus.console.service.impl.MoniInfoStoServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the pages add up the per-minute files of a day: over minutes, over peers (main page) or of one
 * peer (detail page), by hour or by minute (charts). The files of a past day are written through the
 * service StatisticsContext writes with.
 */
public class PageAggregationTest {

    private static final String SERVICE = "http://service.console.test/mergedService_1.0.0";
    /**
     * The day the rows below are stamped with, in the form the pages take as a query parameter.
     */
    private static final String DATE = "2000-01-02";
    /**
     * The order of these types must match the order of the values in each array passed to send.
     */
    private static final String[] CLIENT_TYPES = {StatiType.CLIENT_TOTAL.toString(), StatiType.CLIENT_SUCCESS.toString(),
            StatiType.CLIENT_FAILURE.toString(), StatiType.CLIENT_ELAPSED.toString(), StatiType.CLIENT_MAX_ELAPSED.toString(),
            StatiType.CLIENT_MIN_ELAPSED.toString(), StatiType.CLIENT_AVG_ELAPSED.toString(), StatiType.CLIENT_TIMEOUT.toString()};

    @BeforeClass
    public static void writeADayOfTwoPeers() throws Exception {
        ConsoleFixture.start();
        // Rows go through the same store the console writes with, so the pages read files in their
        // usual layout.
        MoniInfoStoService store = MoniInfoStoServiceImpl.getSingleInstance();
        // total, success, failure, elapsed, max elapsed, min elapsed, avg elapsed, timeout
        store.send(SERVICE, "m", LOCAL_IP, "10.0.0.1", "20000102100100", CLIENT_TYPES, new double[]{4, 3, 1, 30, 20, 5, 10, 1}, true);
        store.send(SERVICE, "m", LOCAL_IP, "10.0.0.1", "20000102100500", CLIENT_TYPES, new double[]{2, 2, 0, 8, 6, 2, 4, 0}, true);
        // A minute with no calls; rt and tps leave it out when picking the smallest and largest
        // minute.
        store.send(SERVICE, "m", LOCAL_IP, "10.0.0.1", "20000102110000", CLIENT_TYPES, new double[]{0, 0, 0, 0, 0, 0, 0, 0}, true);
        store.send(SERVICE, "m", LOCAL_IP, "10.0.0.2", "20000102100100", CLIENT_TYPES, new double[]{6, 6, 0, 12, 4, 1, 2, 0}, true);
        // 1800 calls in each of two minutes of hour 10 make 3600 calls for the hourly TPS.
        store.send(SERVICE, "busy", LOCAL_IP, "10.0.0.1", "20000102100100", CLIENT_TYPES, new double[]{1800, 1800, 0, 0, 0, 0, 0, 0}, true);
        store.send(SERVICE, "busy", LOCAL_IP, "10.0.0.1", "20000102100200", CLIENT_TYPES, new double[]{1800, 1800, 0, 0, 0, 0, 0, 0}, true);
    }

    @Test
    public void mainPageAddsUpMinutesAndPeersAndDetailPageOnePeer() throws Exception {
        String main = page("main?date=" + DATE);
        JsonNode all = method(script(main, "clientData"), SERVICE, "m");
        // Summed over both peers: total 4+2+0+6 = 12, success 3+2+0+6 = 11, failure 1, timeout 1.
        assertEquals("[12, 11, 1, 1]", counts(all));
        // rt: elapsed / success, smallest and largest minute (minutes without calls left out); tps likewise per second
        assertEquals("4.55/1.0/20.0", all.get("rt").asText());
        // Each peer minute with calls spans 60 seconds. 2/60 = 0.03 is the smallest and 6/60 = 0.1
        // the largest, and 12 calls over the 180 seconds of those three rows give 0.07.
        assertEquals("0.07/0.03/0.1", all.get("tps").asText());
        assertEquals("[10.0.0.1, 10.0.0.2]", new TreeSet<String>(textList(script(main, "serverIPs"))).toString());

        JsonNode one = method(script(page("detail?isClient=true&host=10.0.0.1&date=" + DATE), "clientData"), SERVICE, "m");
        // The first peer only: total 4+2+0 = 6, success 5, failure 1, timeout 1. Its rt is
        // (30+8)/5 = 7.6, with smallest min elapsed 2.0 and largest max elapsed 20.0.
        assertEquals("[6, 5, 1, 1]", counts(one));
        assertEquals("7.6/2.0/20.0", one.get("rt").asText());
    }

    @Test
    public void chartsAddUpAnHourOrKeepTheMinutesOfTheChosenTimes() throws Exception {
        String chart = "charts?isClient=true&service=" + encode(SERVICE) + "&method=m&date=" + DATE;
        JsonNode hours = script(page(chart + "&type=1&view=hour"), "chartData");
        // The hour view sums the minutes of both peers: 10:00 totals 4+2+6 = 12, and 11:00 holds
        // only the zero row.
        assertEquals("{10:00=12.0, 11:00=0.0}", points(hours.get("total")));
        assertEquals("{10:00=11.0, 11:00=0.0}", points(hours.get("success")));
        JsonNode minutes = script(page(chart + "&type=3&view=minute&startTime=1000&endTime=1059"), "chartData");
        // The minute view, limited by startTime 1000 and endTime 1059, keeps each minute and joins
        // the peers. At 10:01 the max is the larger of 20 and 4, and the min is the smaller of 5
        // and 1.
        assertEquals("{10:01=20.0, 10:05=6.0}", points(minutes.get("max_elapsed")));
        assertEquals("{10:01=1.0, 10:05=2.0}", points(minutes.get("min_elapsed")));
        // The average at 10:01 is the elapsed time over the successes of both peers, (30+12)/(3+6)
        // = 4.67; at 10:05 it is 8/2 = 4.0.
        assertEquals("{10:01=4.67, 10:05=4.0}", points(minutes.get("avg_elapsed")));
        // the TPS of an hour: its calls over its 3600 seconds
        JsonNode busy = script(page(chart.replace("method=m", "method=busy") + "&type=2&view=hour"), "chartData");
        // 3600 calls over the hour's 3600 seconds give 1.0.
        assertEquals("{10:00=1.0}", points(busy.get("tps")));
    }

    private static String counts(JsonNode method) {
        return "[" + method.get("total") + ", " + method.get("success") + ", " + method.get("fail") + ", " + method.get("timeout") + "]";
    }

    private static String points(JsonNode series) {
        // The TreeMap orders points by their time text, so the string compares the same whatever
        // order the series comes in.
        Map<String, Double> points = new TreeMap<String, Double>();
        for (JsonNode point : series) {
            points.put(point.get("timeNode").asText(), point.get("value").asDouble());
        }
        return points.toString();
    }

    private static List<String> textList(JsonNode array) {
        List<String> list = new ArrayList<String>();
        for (JsonNode item : array) {
            list.add(item.asText());
        }
        return list;
    }
}
