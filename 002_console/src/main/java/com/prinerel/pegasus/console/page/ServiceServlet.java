/*
 * Writes a small HTML page naming the roles this process runs, judged by which components the
 * Bootstrap container holds. CLIENT appears if client_manager is present, SERVER if
 * service_repository is present, both or neither otherwise.
 */
package com.prinerel.pegasus.console.page;

import com.prinerel.pegasus.common.Bootstrap;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("text/html;charset=utf-8");

        PrintWriter writer = resp.getWriter();
        Bootstrap.Container container = Bootstrap.getContainer();
        Object object;
        // Only presence is checked; the component is never used, so a null lookup just omits that
        // line.
        object = container.getComponentByName("client_manager");
        if (object != null) {
            writer.println("CLIENT<br />");
        }
        object = container.getComponentByName("service_repository");
        if (object != null) {
            writer.println("SERVER<br />");
        }
        writer.flush();
    }
}
