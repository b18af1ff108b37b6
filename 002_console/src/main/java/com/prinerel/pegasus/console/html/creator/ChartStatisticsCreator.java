/*
 * Builds the script block for the statistics chart page. It turns the request fields into a graph
 * query, picks which series to compute from the type code, and writes JavaScript that loads the
 * chart XML, renders it and embeds the result as JSON. Strings placed in single-quoted JavaScript
 * literals are escaped, and "</" in the JSON is rewritten so embedded text cannot end the script
 * element early. create appends to a builder the instance keeps, so clean must run between
 * repeated create calls or output is duplicated.
 */
package com.prinerel.pegasus.console.html.creator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinerel.pegasus.console.bean.ConditionGraphBean;
import com.prinerel.pegasus.console.bean.GraphInfoBean;
import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.html.builder.HtmlBuilder;
import com.prinerel.pegasus.console.service.MoniInfoGraphService;
import com.prinerel.pegasus.console.service.impl.MoniInfoGraphServiceImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 图表统计生成类
 */
public class ChartStatisticsCreator implements HtmlCreator {

    private HtmlBuilder htmlBuilder = new HtmlBuilder();

    private String isClient;

    private String service;

    private String method;

    private String type;

    private String view;

    private String host;

    private String date;

    private String xmlFile;

    private String startTime;

    private String endTime;

    public ChartStatisticsCreator(String isClient, String service, String method, String type, String view, String host,
            String date, String xmlFile, String startTime, String endTime) {
        this.isClient = isClient;
        this.service = service;
        this.method = method;
        this.type = type;
        this.view = view;
        this.host = host;
        this.date = date;
        this.xmlFile = xmlFile;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String create() throws IOException {
        htmlBuilder.script().type("text/javascript").close();

        ConditionGraphBean conditionGraphBean = new ConditionGraphBean();
        // A blank host (null, empty or whitespace) means all hosts; otherwise the query is limited
        // to that one ip.
        if (StringUtils.isBlank(host)) {
            conditionGraphBean.setAllHost(true);
        } else {
            conditionGraphBean.setAllHost(false);
            conditionGraphBean.setHostip(host);
        }
        
        // Only the exact value hour selects the hourly day view and hides the date picker. Any
        // other value selects a minute range bounded by startTime and endTime. view must not be
        // null.
        if (view.equals("hour")) {
        	htmlBuilder.append("$('#selectDate').hide();").semicolon().newline();
        	conditionGraphBean.setType(Constant.GraphStatiTimeType.DAY_HOUR);
        } else {
        	htmlBuilder.append("$('#selectDate').show();").semicolon().newline();
        	conditionGraphBean.setType(Constant.GraphStatiTimeType.REGION_MIN);
        	conditionGraphBean.setStartTime(startTime);
            conditionGraphBean.setEndTime(endTime);
        }

        
        // Dashes are stripped, so a date written yyyy-MM-dd becomes yyyyMMdd. date must not be
        // null.
        conditionGraphBean.setStatiTime(date.replaceAll("-", ""));

        conditionGraphBean.setRealServiceName(service);
        conditionGraphBean.setMethodName(method);
        // Boolean.valueOf yields true only for the text true, in any letter case. null or any
        // other text gives false.
        conditionGraphBean.setClient(Boolean.valueOf(isClient));

        MoniInfoGraphService moniInfoGraphService = MoniInfoGraphServiceImpl.getSingleInstance();
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, List<GraphInfoBean>> result = null;
        // Type 1 calls statiBase, 2 calls statiTps and 3 calls statiRt. Any other code leaves
        // result null, which Jackson writes as the JavaScript literal null. type must not be null.
        if (type.equals("1")) {
            result = moniInfoGraphService.statiBase(conditionGraphBean);
        } else if (type.equals("2")) {
            result = moniInfoGraphService.statiTps(conditionGraphBean);
        } else if (type.equals("3")) {
            result = moniInfoGraphService.statiRt(conditionGraphBean);
        }

        htmlBuilder.append("chart.setXMLFile('" + StringEscapeUtils.escapeJavaScript(xmlFile) + "');").newline();
        htmlBuilder.append("chart.write();").newline();

        String footerText = service + Constant.SPACE + Constant.SPACE + Constant.SPACE + Constant.SPACE + method + Constant.SPACE + Constant.SPACE + Constant.SPACE + Constant.SPACE +date;
        htmlBuilder.append("var footerText = '" + StringEscapeUtils.escapeJavaScript(footerText) + "'").semicolon().newline();
        htmlBuilder.append("var chartData = " + objectMapper.writeValueAsString(result).replace("</", "<\\/")).newline();
        htmlBuilder.append("$(function(){").newline();
        htmlBuilder.append("chart.addEventListener('render', addPoint);").newline();
        htmlBuilder.append("var defaultStartTime = '" + StringEscapeUtils.escapeJavaScript(startTime)+ "'").semicolon().newline();
        htmlBuilder.append("var defaultEndTime = '" + StringEscapeUtils.escapeJavaScript(endTime) + "'").semicolon().newline();
        htmlBuilder.append("setDefaultTime(defaultStartTime, defaultEndTime)").semicolon().newline();
        htmlBuilder.append("});").newline();
        htmlBuilder.scriptEnd();
        return htmlBuilder.toString();
    }

    @Override
    public void clean() {
        htmlBuilder.clean();
    }

}
