/*
 * Servlet filter that forces UTF-8 on every request and, where the servlet API supports it, on
 * every response before passing them down the chain.
 */
package com.prinerel.pegasus.console.page;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class EncodingFilter implements Filter {

    private static final String UTF_8 = "UTF-8";
    private boolean responseSetCharacterEncodingAvailable;

    public void init(FilterConfig filterConfig) throws ServletException {

        try {
            // getMethod throws instead of returning null when the method is absent, so the flag
            // keeps its default false in that case and is true once the lookup succeeds.
            responseSetCharacterEncodingAvailable = HttpServletResponse.class.getMethod("setCharacterEncoding", new Class[] { String.class }) != null;
        } catch (Exception e) {
            // ignore, setCharacterEncoding is not available
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        // This must happen before anything downstream reads parameters or the body, or they are
        // decoded with the container's default charset.
        request.setCharacterEncoding(UTF_8);
        if (responseSetCharacterEncodingAvailable) {
            response.setCharacterEncoding(UTF_8);
        }
        chain.doFilter(request, response);
    }

    public void destroy() {

    }
}
