/*
 * Builds the chart report from request parameters and always writes static/anychart.html before
 * the generated markup. Five parameters must be non-blank, the date is normalized, type is limited
 * to 1, 2 or 3, and type plus view pick the XML file name. The XML file name is passed to
 * ChartStatisticsCreator together with every parameter.
 */
package com.prinerel.pegasus.console.html.servlet;

import com.prinerel.pegasus.console.html.creator.ChartStatisticsCreator;
import com.prinerel.pegasus.console.html.creator.HtmlCreator;
import com.prinerel.pegasus.console.util.DateUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 功能:统计报表图表Servlet
 * 
 */
public class ChartStatisticsServlet extends AbstractStatisticsServlet {
	
	private static final long serialVersionUID = 3364730096746414091L;
	
	private static final String CHART_HTML_PATH = BASE_PATH + "/anychart.html";
	
	private static final String CHART_COUNT_XML_PATH = "count.xml";
	
	private static final String CHART_TPS_XML_PATH_HOUR = "tps_hour.xml";
	
	private static final String CHART_TPS_XML_PATH_MINUTE = "tps_minute.xml";
	
	private static final String CHART_RT_XML_PATH = "rt.xml";
	
	/**
	 * START_TIME and END_TIME apply only when the parameter is absent, since
	 * ObjectUtils.toString(obj, default) returns the default only for null; an empty value stays
	 * empty.
	 */
	private static final String START_TIME = "0000";
	
	private static final String END_TIME = "2359";
	
	@Override
	HtmlCreator getHtmlCreator(HttpServletRequest request) {
		String isClient = ObjectUtils.toString(request.getParameter("isClient"));
		
		String service = ObjectUtils.toString(request.getParameter("service"));
		
		String method = ObjectUtils.toString(request.getParameter("method"));
		
		String type = ObjectUtils.toString(request.getParameter("type"));
		
		String view = ObjectUtils.toString(request.getParameter("view"));
		
		// host is not checked, so a missing host reaches the creator as an empty string.
		String host = ObjectUtils.toString(request.getParameter("host"));
		
		String startTime = ObjectUtils.toString(request.getParameter("startTime"), START_TIME);
		
		String endTime = ObjectUtils.toString(request.getParameter("endTime"), END_TIME);
		
		// ObjectUtils.toString has turned absent parameters into "", so isBlank rejects both
		// missing and empty values.
		checkNotNullParam("isClient",isClient);
		checkNotNullParam("service",service);
		checkNotNullParam("method",method);
		checkNotNullParam("type",type);
		checkNotNullParam("view",view);
		
		String date = ObjectUtils.toString(request.getParameter("date"));
		// A blank or unparseable date falls back to today; a parsed date is re-formatted with the
		// same yyyy-MM-dd pattern.
		if(StringUtils.isBlank(date)) {
			date = DateUtils.getCurrenFormatTimestamp("yyyy-MM-dd");
		}else {
			Date dt = DateUtils.parse(date, "yyyy-MM-dd");
			if(dt == null) {
				date = DateUtils.getCurrenFormatTimestamp("yyyy-MM-dd");
			}else {
				date = DateUtils.format(dt, "yyyy-MM-dd");
			}
		}
		//校验type的参数是否合法
		if(!(type.equals("1") || type.equals("2") || type.equals("3"))) {
			throw new IllegalArgumentException("type's value can only be one of [1,2,3]");
		}
		
		String xmlFile = null;
		
		//type为1代表统计报表的占比分组图表
		if(type.equals("1")) {
			xmlFile = CHART_COUNT_XML_PATH;
		}
		//type为2代表统计报表的tps曲线分析图表
		else if(type.equals("2")) {
			//如果view为hour,那么则天级别图表的xml文件
			if(view.equals("hour")) {
				xmlFile = CHART_TPS_XML_PATH_HOUR;
			}
			//否则分钟级别的xml文件
			else {
				xmlFile = CHART_TPS_XML_PATH_MINUTE;
			}
		}
		//type为3代表统计报表的平均时长曲线分析图表
		else if(type.equals("3")) {
			xmlFile = CHART_RT_XML_PATH;
		}
		
		// Because type was validated above, exactly one branch has run and xmlFile is set.
		return new ChartStatisticsCreator(isClient, service, method, type, view, host, date, xmlFile, startTime, endTime);
	}
	
	@Override
	boolean needWriteHtmlFirst() {
		return true;
	}
	
	@Override
	String getHtmlFile() {
		return CHART_HTML_PATH;
	}
	
	/**
	 * Throws IllegalArgumentException for null, empty or whitespace-only values, naming the
	 * parameter in the message.
	 */
	private void checkNotNullParam(String name, String value) {
		if(StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("params[ " + name + " ] must not be null");
		}
	}

}
