/*
 * Starts an embedded Jetty web console when the class is first initialized: the static block calls
 * start on the single instance, and any Throwable it throws is caught and logged, so class loading
 * still succeeds. start reads system properties to decide whether to run and on which port. It
 * then mounts two filters and six servlets under the "/console" context and starts Jetty. stop
 * shuts Jetty down and clears the reference, so a second stop does nothing.
 */
package com.prinerel.pegasus.console;

import com.prinerel.pegasus.common.extension.AutoLoadable;
import com.prinerel.pegasus.console.html.servlet.ChartStatisticsServlet;
import com.prinerel.pegasus.console.html.servlet.DetailServlet;
import com.prinerel.pegasus.console.html.servlet.ExceptionServlet;
import com.prinerel.pegasus.console.html.servlet.MainServlet;
import com.prinerel.pegasus.console.page.EncodingFilter;
import com.prinerel.pegasus.console.page.ErrorServlet;
import com.prinerel.pegasus.console.page.ResourceFilter;
import com.prinerel.pegasus.console.page.ServiceServlet;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleServer implements AutoLoadable {
	private static Logger logger = LoggerFactory
			.getLogger(ConsoleServer.class);
	public static final int DEFAULT_JETTY_PORT = 9910;
	private Server server;
	private int port;
	/**
	 * Static initializers run in textual order, so this instance, like the logger, must be
	 * declared before the static block; otherwise the block would call start on null.
	 */
	private static final ConsoleServer CONSOLE_SERVER = new ConsoleServer();
	static {
		try {
			CONSOLE_SERVER.start();
		} catch (Throwable e) {
			String errmsg = e.getMessage();
			// A missing servlet API shows up as NoClassDefFoundError with a message starting
			// "javax/servlet". The message is swapped for a short text and the throwable nulled,
			// so only one line is logged with no stack trace.
			if (e instanceof NoClassDefFoundError && errmsg != null
					&& errmsg.startsWith("javax/servlet")) {
				errmsg = "servlet-api.jar is not supported.";
				e = null;
			}
			logger.error("Failed to start console server on port["
					+ CONSOLE_SERVER.port + "], cause: " + errmsg, e);
		}
	}

	private ConsoleServer() {
	}

	public static ConsoleServer getServer() {
		return CONSOLE_SERVER;
	}

	public void start() throws Throwable {
		String serverEnabled = System.getProperty("pegasus.console.enabled");
		// Only the exact string "false" disables the console; an unset property or any other value
		// lets it start.
		if ("false".equals(serverEnabled)) {
			logger.warn("Pegasus console server is disabled.");
			return;
		}
		String serverPort = System.getProperty("pegasus.console.port");
		// An unset, empty or non-numeric property falls back to 9910; for example "abc" makes
		// parseInt throw and gives 9910.
		if ((serverPort == null) || (serverPort.length() == 0)) {
			this.port = DEFAULT_JETTY_PORT;
		} else {
			try {
				this.port = Integer.parseInt(serverPort);
			} catch (NumberFormatException e) {
				this.port = DEFAULT_JETTY_PORT;
			}
		}
		this.server = new Server(this.port);
		// Every mapping below is relative to "/console", so the main page is served at
		// /console/main, and the context keeps no HTTP sessions.
		Context context = new Context(server, "/console", Context.NO_SESSIONS);
		context.addFilter(EncodingFilter.class, "/*", Handler.DEFAULT);
		FilterHolder resourceHolder = context.addFilter(ResourceFilter.class,
				"/*", Handler.DEFAULT);
		// ResourceFilter receives "classpath:static" as its "resources" init parameter.
		resourceHolder.setInitParameter("resources", "classpath:static");
		context.addServlet(new ServletHolder(ServiceServlet.class), "/services");
		context.addServlet(new ServletHolder(ChartStatisticsServlet.class),
				"/charts");
		context.addServlet(new ServletHolder(MainServlet.class), "/main");
		context.addServlet(new ServletHolder(DetailServlet.class), "/detail");
		context.addServlet(new ServletHolder(ExceptionServlet.class),
				"/exceptions");
		context.addServlet(new ServletHolder(ErrorServlet.class), "/*");
		// If Jetty fails to start, the exception propagates and the success message is not logged.
		server.start();
		logger.info("Start console server on port[" + this.port
				+ "] successfully.");
	}

	public void stop() {
		try {
			if (this.server != null) {
				this.server.stop();
				// The reference is cleared only after a successful stop; if stop throws, it stays
				// set, so a later call tries again.
				this.server = null;
			}
		} catch (Throwable e) {
			logger.error("Stop console server failed.", e);
		}
	}
}
