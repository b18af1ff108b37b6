/*
 * Builds the detail report from the host, date and isClient parameters, and writes
 * static/detail.html before the generated markup.
 */
package com.prinerel.pegasus.console.html.servlet;

import com.prinerel.pegasus.console.comm.Constant;
import com.prinerel.pegasus.console.html.creator.DetailStatisticsCreator;
import com.prinerel.pegasus.console.html.creator.HtmlCreator;
import com.prinerel.pegasus.console.util.DateUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 功能:明细报表Servlet
 * 
 */
public class DetailServlet extends AbstractStatisticsServlet {
	
	private static final long serialVersionUID = 7797050365155507152L;
	
	private static final String DETAIL_HTML_PATH = BASE_PATH + "/detail.html";

	@Override
	HtmlCreator getHtmlCreator(HttpServletRequest request) {
		
		String host = ObjectUtils.toString(request.getParameter("host"));
		
		String isClient = ObjectUtils.toString(request.getParameter("isClient"));
		
		// A blank or missing host is replaced with Constant.ALLHOST.
		if(StringUtils.isBlank(host)) {
			host = Constant.ALLHOST;
		}
		
		String date = ObjectUtils.toString(request.getParameter("date"));
		// A blank or unparseable date falls back to today's date, and a valid one is re-formatted
		// as yyyy-MM-dd.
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
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
		// gives false.
		return new DetailStatisticsCreator(host, date, Boolean.valueOf(isClient));
	}

	@Override
	boolean needWriteHtmlFirst() {
		return true;
	}

	@Override
	String getHtmlFile() {
		return DETAIL_HTML_PATH;
	}

}
