/*
 * Builds the script block for one host's daily detail page. create clears the builder, emits empty
 * client and server data arrays, and fills one side from the day's statistics for that host. It
 * then fills the peer ip list from the graph service, renders both with doT templates and hides
 * the other side's section. Finally it appends the current host and date to the links and the host
 * to the heading. One JSON mapper, configured in the constructor, serializes every list embedded
 * in the script.
 */
package com.prinerel.pegasus.console.html.creator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.prinerel.pegasus.console.bean.ConditionBean;
import com.prinerel.pegasus.console.bean.MoniInfoBean;
import com.prinerel.pegasus.console.bean.ServiceBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.html.builder.HtmlBuilder;
import com.prinerel.pegasus.console.service.MoniInfoGraphService;
import com.prinerel.pegasus.console.service.MoniInfoStatiService;
import com.prinerel.pegasus.console.service.impl.MoniInfoGraphServiceImpl;
import com.prinerel.pegasus.console.service.impl.MoniInfoStatiServiceImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 详细统计生成类
 */
public class DetailStatisticsCreator implements HtmlCreator {

    private HtmlBuilder htmlBuilder;

    // 统计信息服务
    private MoniInfoStatiService moniInfoStatiService;

    private MoniInfoGraphService moniInfoGraphService;

    private String currentDate;

    private ObjectMapper objectMapper;

    private String host;

    private boolean isClient;

    private String date;

    public DetailStatisticsCreator(String host, String date, boolean isClient) {
        this.host = host;
        this.date = date;
        // currentDate is the dash-free form used in queries (yyyy-MM-dd becomes yyyyMMdd), while
        // date keeps the dashed form for links. date must not be null.
        this.currentDate = date.replaceAll("-", "");
        this.isClient = isClient;
        htmlBuilder = new HtmlBuilder();
        objectMapper = new ObjectMapper();
        // Null fields are left out of the JSON, and beans with no properties serialize instead of
        // failing. Fields are read directly whatever their visibility, so bean data reaches the
        // page without getters.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.enable(SerializationFeature.WRITE_CHAR_ARRAYS_AS_JSON_ARRAYS);
        objectMapper.enable(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN);// BigDecimal值序列话的时候避免科研计数法输出
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        // Any Date field is written as yyyy-MM-dd HH:mm:ss text instead of a numeric timestamp.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        moniInfoStatiService = MoniInfoStatiServiceImpl.getSingleInstance();
        moniInfoGraphService = MoniInfoGraphServiceImpl.getSingleInstance();
    }

    @Override
    public void clean() {
        this.htmlBuilder.clean();
    }

    @Override
    public String create() throws IOException {
        // Clearing first means a reused instance returns only this call's script.
        clean();
        this.htmlBuilder.script();
        this.htmlBuilder.type("text/javascript").close();
        addStatisticsInfo();
        addDateInfo();
        this.htmlBuilder.scriptEnd();
        return this.htmlBuilder.toString();
    }

    private void addDateInfo() {
        // Wrapped in a jQuery ready handler so the a.change links exist before the date is
        // appended to them; for example, page?x=1 becomes page?x=1&date= followed by the date.
        htmlBuilder.append("$(function(){").newline();
        htmlBuilder.append("var currentDate = '" + StringEscapeUtils.escapeJavaScript(date) + "'").semicolon().newline();
        // 为a标签增加日期参数
        htmlBuilder
                .append(
                        "$('a.change').each(function(){ $(this).attr('href', $(this).attr('href') + '&date=' + currentDate ); })")
                .semicolon().newline();
        htmlBuilder.append("});").newline();
    }

    private void addStatisticsInfo() throws JsonProcessingException {
        // The four arrays are declared empty first so the templates below always receive an array,
        // even when no statistics or peer ips are found.
        htmlBuilder.append("var clientData = []").semicolon().newline();
        htmlBuilder.append("var clientIPs = []").semicolon().newline();
        htmlBuilder.append("var serverData = []").semicolon().newline();
        htmlBuilder.append("var serverIPs = []").semicolon().newline();

        ConditionBean conditionBean = new ConditionBean();
        conditionBean.setHostip(this.host);
        conditionBean.setStatiTime(currentDate);
        // Statistics are queried per day for the given host and side.
        conditionBean.setStatiTimeType(Constant.StatiTimeType.DAY);

        if (this.isClient) {

            conditionBean.setClient(true);

            addStatisticsInfo(conditionBean, true);

            /* -------------处理对端ip----------------------- */
            List<String> serverHostIPs = this.moniInfoGraphService.getAllHostIP(currentDate, true);
            // The peer ip list is written only when it is non-empty; otherwise serverIPs stays the
            // empty array declared above.
            if (serverHostIPs != null && serverHostIPs.size() > 0) {
                htmlBuilder.append("serverIPs = " + objectMapper.writeValueAsString(serverHostIPs).replace("</", "<\\/")).newline();
            }

            htmlBuilder.append("pagefn = doT.template($('#clienttmpl').text());").newline();
            htmlBuilder.append("$('#client_content').html(pagefn(clientData));").newline();
            htmlBuilder.append("pagefn = doT.template($('#serverIPsTmpl').text());").newline();
            htmlBuilder.append("$('#serverIPs').html(pagefn(serverIPs));").newline();

            // The client view shows only the client section. The server branch below mirrors this
            // with the roles swapped.
            htmlBuilder.append("$('#server_content').hide();");
        } else {

            conditionBean.setClient(false);

            addStatisticsInfo(conditionBean, false);

            /* -------------处理对端ip----------------------- */
            List<String> clientHostIPs = this.moniInfoGraphService.getAllHostIP(currentDate, false);
            if (clientHostIPs != null && clientHostIPs.size() > 0) {
                htmlBuilder.append("clientIPs = " + objectMapper.writeValueAsString(clientHostIPs).replace("</", "<\\/")).newline();
            }

            htmlBuilder.append("pagefn = doT.template($('#servertmpl').text());").newline();
            htmlBuilder.append("$('#server_content').html(pagefn(serverData));").newline();

            htmlBuilder.append("pagefn = doT.template($('#clientIPsTmpl').text());").newline();
            htmlBuilder.append("$('#clientIPs').html(pagefn(clientIPs));").newline();

            htmlBuilder.append("$('#client_content').hide();");

        }

        // Links in table cells get the host appended, so following one keeps the same host
        // selected. The value is escaped because it sits inside a single-quoted literal.
        htmlBuilder.append("var currentIp='" + StringEscapeUtils.escapeJavaScript(this.host) + "'").semicolon().newline();
        htmlBuilder.append("$('.table tr td a').each(function(){").newline();
        htmlBuilder.append("$(this).attr('href',  $(this).attr('href') + '&host=' + currentIp);").newline();
        htmlBuilder.append("});").newline();

        // 在标题后追加当前主机ip
        htmlBuilder.append("$('section h3').html($('section h3').html() + '[' + currentIp + ']');").newline();
    }

    private void addStatisticsInfo(ConditionBean conditionBean, boolean isClient) throws JsonProcessingException {

        // statistics may return null, in which case nothing is written and the data arrays stay
        // empty.
        MoniInfoBean moniInfoBean = this.moniInfoStatiService.statistics(conditionBean);

        if (moniInfoBean != null) {
            Map<String, List<ServiceBean>> listMap = moniInfoBean.getLinkedMap();
            if (listMap == null || listMap.size() == 0) {
                return;
            }
            Iterator<Entry<String, List<ServiceBean>>> iterator = listMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, List<ServiceBean>> entry = iterator.next();
                List<ServiceBean> listStatistics = entry.getValue();
                if (listStatistics == null) {
                    return;
                }
                // Services are sorted by name, in place, before serialization, so the rendered
                // table lists them alphabetically. Every name must be non-null for compareTo.
                Collections.sort(listStatistics, new Comparator<ServiceBean>() {

                    @Override
                    public int compare(ServiceBean serviceBean1, ServiceBean serviceBean2) {
                        return serviceBean1.getName().compareTo(serviceBean2.getName());
                    }

                });
                // Each non-empty list reassigns the same variable. If the map holds several
                // entries, the page ends up with the last one serialized.
                if (listStatistics.size() > 0) {
                    String json = objectMapper.writeValueAsString(listStatistics).replace("</", "<\\/");
                    if (isClient) {
                        htmlBuilder.append("clientData = " + json).semicolon().newline();
                    } else {
                        htmlBuilder.append("serverData = " + json).semicolon().newline();
                    }
                }
            }
        }

    }

}
