/*
 * Answers every request, whatever its HTTP method, with a 404 error, because overriding service
 * bypasses the doGet and doPost handlers.
 */
package com.prinerel.pegasus.console.page;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);		
	}

}
