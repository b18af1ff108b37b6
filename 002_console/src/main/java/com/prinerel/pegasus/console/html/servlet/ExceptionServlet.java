/*
 * Builds the recent-exceptions report from four request parameters, with no validation or
 * defaults. Missing parameters reach the creator as empty strings, and static/exception.html is
 * written first.
 */
package com.prinerel.pegasus.console.html.servlet;

import com.prinerel.pegasus.console.html.creator.HtmlCreator;
import com.prinerel.pegasus.console.html.creator.Recent10ExceptionsCreator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

/**
 * 
 * 功能:异常报表Servlet
 * 
 */
public class ExceptionServlet extends AbstractStatisticsServlet {
	
	private static final long serialVersionUID = 6879922935326124229L;

	private static final String EXCEPTION_HTML_PATH = BASE_PATH + "/exception.html";

	@Override
	HtmlCreator getHtmlCreator(HttpServletRequest request) {
		String isClient = ObjectUtils.toString(request.getParameter("isClient"));
		String exceptionType = ObjectUtils.toString(request.getParameter("exceptionType"));
		String service = ObjectUtils.toString(request.getParameter("service"));
		String methodName = ObjectUtils.toString(request.getParameter("method"));
		// parseBoolean treats anything but a case-insensitive "true", including a missing value,
		// as false.
		return new Recent10ExceptionsCreator(Boolean.parseBoolean(isClient),exceptionType, service, methodName);
	}

	@Override
	boolean needWriteHtmlFirst() {
		return true;
	}

	@Override
	String getHtmlFile() {
		return EXCEPTION_HTML_PATH;
	}

}
