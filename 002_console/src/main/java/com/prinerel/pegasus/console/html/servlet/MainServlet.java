/*
 * Builds the main statistics report from the host and date parameters, and writes static/main.html
 * before the generated markup.
 */
package com.prinerel.pegasus.console.html.servlet;

import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.html.creator.HtmlCreator;
import com.prinerel.pegasus.console.html.creator.StatisticsCreator;
import com.prinerel.pegasus.console.util.DateUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 功能:统计报表主页面Servlet
 * 
 */
public class MainServlet extends AbstractStatisticsServlet {
	
	private static final long serialVersionUID = 8469887359589905479L;

	private static final String MAIN_HTML_PATH = BASE_PATH + "/main.html";

	@Override
	HtmlCreator getHtmlCreator(HttpServletRequest request) {
		String host = ObjectUtils.toString(request.getParameter("host"));
		
		// With no host given, the report covers Constant.ALLHOST.
		if(StringUtils.isBlank(host)) {
			host = Constant.ALLHOST;
		}
		
		String date = ObjectUtils.toString(request.getParameter("date"));
		// A blank or unparseable date falls back to the current day, and a valid one is
		// re-formatted as yyyy-MM-dd before reaching StatisticsCreator.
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
		
		return new StatisticsCreator(host, date);
	}

	@Override
	boolean needWriteHtmlFirst() {
		return true;
	}

	@Override
	String getHtmlFile() {
		return MAIN_HTML_PATH;
	}
	
}
