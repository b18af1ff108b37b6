/*
 * Generates the inline script block of a monitoring console page, filling JavaScript variables
 * with JSON and rendering them through doT templates. create() resets the shared HtmlBuilder, then
 * appends per-day client and server call statistics, exception summaries grouped by type, server
 * status entries and date-picker wiring, in that order, and returns the accumulated text.
 * Client-side sections appear only when the container holds a "client_manager" component, and
 * server-side ones only when it holds "service_repository". One configured ObjectMapper serializes
 * every data set, and the two statistics services are obtained as shared single instances.
 */
package com.prinerel.pegasus.console.html.creator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.prinerel.orion.util.collection.LRUCache;
import com.prinerel.pegasus.common.Bootstrap;
import com.prinerel.pegasus.console.bean.ConditionBean;
import com.prinerel.pegasus.console.bean.MoniInfoBean;
import com.prinerel.pegasus.console.bean.ServiceBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.html.ExceptionInfo;
import com.prinerel.pegasus.console.html.builder.HtmlBuilder;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;
import com.prinerel.pegasus.console.listener.client.ServerStatusListener;
import com.prinerel.pegasus.console.service.MoniInfoGraphService;
import com.prinerel.pegasus.console.service.MoniInfoStatiService;
import com.prinerel.pegasus.console.service.impl.MoniInfoGraphServiceImpl;
import com.prinerel.pegasus.console.service.impl.MoniInfoStatiServiceImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsCreator implements HtmlCreator {

    /**
     * Accumulates the script text; every add method appends to it, so create() must clean it
     * before building.
     */
    private HtmlBuilder htmlBuilder;

    private MoniInfoStatiService moniInfoStatiService;

    private MoniInfoGraphService moniInfoGraphService;

    private ObjectMapper objectMapper;

    private String host;

    private String date;

    /**
     * Hyphen-free form of date, so "YYYY-MM-DD" becomes "YYYYMMDD"; it is the key for the
     * statistics query and the host-IP lookups, while the raw date is what the page shows.
     */
    private String currentDate;


    /**
     * Throws NullPointerException when date is null, because replaceAll is called on it directly.
     */
    public StatisticsCreator(String host, String date) {
        this.host = host;
        this.date = date;
        this.currentDate = date.replaceAll("-", "");
        htmlBuilder = new HtmlBuilder();
        objectMapper = new ObjectMapper();
        // The mapper omits null properties, tolerates beans with no properties and unknown input
        // fields, reads private fields directly, and writes dates as "yyyy-MM-dd HH:mm:ss" so the
        // page gets readable timestamps.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.enable(SerializationFeature.WRITE_CHAR_ARRAYS_AS_JSON_ARRAYS);
        objectMapper.enable(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN);
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        moniInfoStatiService = MoniInfoStatiServiceImpl.getSingleInstance();
        moniInfoGraphService = MoniInfoGraphServiceImpl.getSingleInstance();
    }


    @Override
    public void clean() {
        htmlBuilder.clean();
    }

    @Override
    public String create() throws IOException {
        // Clearing first lets one instance be called repeatedly without repeating earlier output.
        this.clean();

        htmlBuilder.script();
        htmlBuilder.type("text/javascript").close();
        // Statistics must come first because it declares hasClient and hasServer, which the
        // setTabStatus call at the end reads.
        addStatisticsInfo();
        addExceptionInfo();
        addServerStatusInfo();
        addDateInfo();
        htmlBuilder.append("setTabStatus(hasClient, hasServer);").newline();
        htmlBuilder.scriptEnd();

        return htmlBuilder.toString();
    }

    private void addDateInfo() {
        // Wrapped in a jQuery ready handler so the date inputs and change links exist before their
        // attributes are set.
        htmlBuilder.append("$(function(){").newline();
        // The date is the one caller-supplied string placed inside a quoted literal, hence the
        // escaping.
        htmlBuilder.append("var currentDate = '" + escapeJavaScript(date) +  "'").semicolon().newline();
        htmlBuilder.append("$('.Wdate').attr('value', currentDate)").semicolon().newline();
        htmlBuilder.append("$('.Wdate').attr('onFocus', 'selectDate()')").semicolon().newline();
        // Each link with class change gets "&date=" plus the date appended, so switching views
        // keeps the selected day.
        htmlBuilder.append("$('a.change').each(function(){ $(this).attr('href', $(this).attr('href') + '&date=' + currentDate ); })").semicolon().newline();
        htmlBuilder.append("});").newline();
    }

    private static String escapeJavaScript(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == ':' || c == ' ' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void addStatisticsInfo() throws JsonProcessingException {
        // Declared empty up front so the template render calls see an array even when no data is
        // written.
        htmlBuilder.append("var clientData = []").semicolon().newline();
        htmlBuilder.append("var clientIPs = []").semicolon().newline();
        htmlBuilder.append("var serverData = []").semicolon().newline();
        htmlBuilder.append("var serverIPs = []").semicolon().newline();

        // The same condition object serves both queries: all hosts, one day of data keyed by
        // currentDate; only the client flag is switched between the two calls.
        ConditionBean conditionBean = new ConditionBean();
        conditionBean.setAllHost(true);
        conditionBean.setStatiTime(currentDate);
        conditionBean.setStatiTimeType(Constant.StatiTimeType.DAY);

        htmlBuilder.append("var hasClient = false;").newline();
        htmlBuilder.append("var hasServer = false;").newline();

        Bootstrap.Container container = Bootstrap.getContainer();
        Object clientManager = container.getComponentByName("client_manager");
        if (clientManager != null) {
            conditionBean.setClient(true);
            addStatisticsInfo(conditionBean, true);

            htmlBuilder.append("hasClient = true;").newline();
            htmlBuilder.append("pagefn = doT.template(document.getElementById('clienttmpl').text);").newline();
            htmlBuilder.append("$('#client_content').html(pagefn(clientData));").newline();
            // In the client branch the list returned for the true flag is emitted as serverIPs,
            // and only when non-empty, so the serverIPs template is not rendered otherwise.
            List<String> serverHostIPs = moniInfoGraphService.getAllHostIP(currentDate, true);
            if (serverHostIPs != null && serverHostIPs.size() > 0) {
                htmlBuilder.append("serverIPs = " + objectMapper.writeValueAsString(serverHostIPs)).newline();
                htmlBuilder.append("pagefn = doT.template(document.getElementById('serverIPsTmpl').text);").newline();
                htmlBuilder.append("$('#serverIPs').html(pagefn(serverIPs));").newline();
            }

        }

        Object serviceRepos = container.getComponentByName("service_repository");
        if (serviceRepos != null) {
            // The flag must be reset because the client branch may have set it to true on the
            // shared bean.
            conditionBean.setClient(false);
            addStatisticsInfo(conditionBean, false);
            htmlBuilder.append("hasServer = true;").newline();
            htmlBuilder.append("pagefn = doT.template(document.getElementById('servertmpl').text);").newline();
            htmlBuilder.append("$('#server_content').html(pagefn(serverData));").newline();

            List<String> clientHostIPs = moniInfoGraphService.getAllHostIP(currentDate, false);
            if (clientHostIPs != null && clientHostIPs.size() > 0) {
                htmlBuilder.append("clientIPs = " + objectMapper.writeValueAsString(clientHostIPs)).newline();
                htmlBuilder.append("pagefn = doT.template(document.getElementById('clientIPsTmpl').text);").newline();
                htmlBuilder.append("$('#clientIPs').html(pagefn(clientIPs));").newline();
            }
        }
    }

    /**
     * Queries the statistics service and writes each non-empty, name-sorted list of the linked map
     * as clientData or serverData. With several entries each one reassigns the same variable, so
     * the last non-empty list is what the template sees. A null result or an empty map writes
     * nothing.
     */
    private void addStatisticsInfo(ConditionBean conditionBean, boolean isClient) throws JsonProcessingException {
        MoniInfoBean moniInfoBean = moniInfoStatiService.statistics(conditionBean);
        if (moniInfoBean != null) {
            Map<String, List<ServiceBean>> listMap = moniInfoBean.getLinkedMap();

            if (listMap == null || listMap.size() == 0) {
                return;
            }

            for (Map.Entry<String, List<ServiceBean>> entry : listMap.entrySet()) {
                List<ServiceBean> listStatistics = entry.getValue();
                // A null list ends the whole method, so entries after it are not written.
                if (listStatistics == null) {
                    return;
                }

                // Sorts the service's list in place by name; each name must be non-null for
                // compareTo.
                Collections.sort(listStatistics, new Comparator<ServiceBean>() {
                    @Override
                    public int compare(ServiceBean serviceBean1, ServiceBean serviceBean2) {
                        return serviceBean1.getName().compareTo(serviceBean2.getName());
                    }
                });

                if (listStatistics.size() > 0) {
                    String json = objectMapper.writeValueAsString(listStatistics);


                    if (isClient) {
                        htmlBuilder.append("clientData = " + json).semicolon().newline();
                    } else {
                        htmlBuilder.append("serverData = " + json).semicolon().newline();
                    }
                }
            }
        }
    }

    private void addServerStatusInfo() throws JsonProcessingException {
        // Iterates over a new HashMap copy of the status map rather than the map itself; the
        // resulting list follows HashMap iteration order and is not sorted.
        Map<String, ServerStatusListener.ServerStatus> serverStatusMap = new HashMap<String, ServerStatusListener.ServerStatus>(ServerStatusListener.ServerStatusContext.getAllServerStatus());
        List<ServerStatusListener.ServerStatus> list = new ArrayList<ServerStatusListener.ServerStatus>();
        for (Map.Entry<String, ServerStatusListener.ServerStatus> status : serverStatusMap.entrySet()) {
            list.add(status.getValue());
        }
        // With no status entries the serverStatus variable is never declared and the server_status
        // element is left untouched.
        if (serverStatusMap.size() > 0) {
            String json = objectMapper.writeValueAsString(list);
            htmlBuilder.append("var serverStatus = " + json).semicolon();
            htmlBuilder.append("pagefn = doT.template(document.getElementById('serverstatustmpl').text);").newline();
            htmlBuilder.append("$('#server_status').html(pagefn(serverStatus));").newline();
        }
    }

    private void addExceptionInfo() throws JsonProcessingException {
        // Each key is one method's statistics record, and its cache holds the throwables recorded
        // for it; entries are split by the key's client flag into two maps keyed by exception
        // type.
        Map<Statistics, LRUCache<Throwable, Statistics>> allExceptions = StatisticsContext.getAllExceptionDump(false);
        Map<String, ExceptionInfo> clientExceptionInfos = new HashMap<String, ExceptionInfo>();
        Map<String, ExceptionInfo> serverExceptionInfos = new HashMap<String, ExceptionInfo>();
        for (Map.Entry<Statistics, LRUCache<Throwable, Statistics>> entry : allExceptions.entrySet()) {
            if (entry.getKey().isClient()) {
                addExceptionInfo(clientExceptionInfos, entry.getKey(), entry.getValue(), true);
            } else {
                addExceptionInfo(serverExceptionInfos, entry.getKey(), entry.getValue(), false);
            }
        }

        Bootstrap.Container container = Bootstrap.getContainer();
        Object clientManager = container.getComponentByName("client_manager");
        // Exceptions are gathered for both sides but only printed for the side whose component is
        // present in the container.
        if (clientManager != null) {
            if (clientExceptionInfos.size() > 0) {
                List<ExceptionInfo> exceptionInfos = new ArrayList<ExceptionInfo>(clientExceptionInfos.values());
                String json = objectMapper.writeValueAsString(exceptionInfos);
                // Both sides use the same exceptionstmpl template, differing only in the data
                // variable and target element.
                htmlBuilder.append("var clientExceptions = " + json).semicolon();
                htmlBuilder.append("pagefn = doT.template(document.getElementById('exceptionstmpl').text);").newline();
                htmlBuilder.append("$('#clientexceptions').html(pagefn(clientExceptions));").newline();
            }
        }

        Object serviceRepos = container.getComponentByName("service_repository");
        if (serviceRepos != null) {
            if (serverExceptionInfos.size() > 0) {
                List<ExceptionInfo> exceptionInfos = new ArrayList<ExceptionInfo>(serverExceptionInfos.values());
                String json = objectMapper.writeValueAsString(exceptionInfos);
                htmlBuilder.append("var serverExceptions = " + json).semicolon().newline();
                htmlBuilder.append("pagefn = doT.template(document.getElementById('exceptionstmpl').text);").newline();
                htmlBuilder.append("$('#serverexceptions').html(pagefn(serverExceptions));").newline();
            }
        }
    }

    /**
     * Merges one method's exceptions into the per-type summary, creating the ExceptionInfo the
     * first time a type is seen.
     */
    private void addExceptionInfo(Map<String, ExceptionInfo> exceptionInfoMap, Statistics statistics,
                                  LRUCache<Throwable, Statistics> throwableLRUCache, boolean isClient) {
        String exceptionType = statistics.getExceptionType();
        if (!exceptionInfoMap.containsKey(exceptionType)) {
            exceptionInfoMap.put(exceptionType, new ExceptionInfo());
        }
        ExceptionInfo exceptionInfo = exceptionInfoMap.get(exceptionType);

        ExceptionInfo.MethodExceptionInfo methodExceptionInfo = new ExceptionInfo.MethodExceptionInfo();
        methodExceptionInfo.setName(statistics.getFriendlyMethodName());
        methodExceptionInfo.setService(statistics.getService());
        methodExceptionInfo.setMethod(statistics.getMethod());
        // The count comes from a separate StatisticsContext map keyed by the same Statistics
        // object; when it has no entry, the MethodExceptionInfo keeps its default count.
        Integer count = StatisticsContext.getMethodExceptionCounts().get(statistics);
        if (count != null) {
            methodExceptionInfo.setCount(count);
        }

        // Only the cache's keys are copied; the Statistics values are not used here.
        for (Throwable throwable : throwableLRUCache.keySet()) {
           methodExceptionInfo.getThrowables().add(throwable);
        }

        exceptionInfo.setClient(isClient);
        exceptionInfo.setExceptionType(exceptionType);
        exceptionInfo.getMethodExceptions().add(methodExceptionInfo);
        // Running total per type: two methods with counts 3 and 5 under one type add 8 to its
        // exceptionCount.
        exceptionInfo.setExceptionCount(exceptionInfo.getExceptionCount() + methodExceptionInfo.getCount());
    }

}
