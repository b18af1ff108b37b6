/*
 * Servlet filter that serves static files from the class path. init turns the resources parameter
 * into a base path; doFilter maps the request path to a resource under that base and streams it
 * with a MIME type taken from the servlet context. Requests with no matching file, or that map to
 * a directory, go on down the filter chain.
 */
package com.prinerel.pegasus.console.page;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 静态资源: 初始化参数resources(如classpath:static)下有请求路径对应的文件时直接输出，否则交给后续处理
 */
public class ResourceFilter implements Filter {

    private static final String CLASSPATH_PREFIX = "classpath:";

    private String basePath;

    private ServletContext servletContext;

    public void init(FilterConfig filterConfig) throws ServletException {
        String resources = filterConfig.getInitParameter("resources");
        if (resources == null) {
            // Default base used when the parameter is absent.
            resources = CLASSPATH_PREFIX + "static";
        }
        if (resources.startsWith(CLASSPATH_PREFIX)) {
            resources = resources.substring(CLASSPATH_PREFIX.length());
        }
        // Stripping the slashes normalizes the base: e.g. "classpath:/static/" becomes "static",
        // so names join as base plus "/" plus path.
        while (resources.endsWith("/")) {
            resources = resources.substring(0, resources.length() - 1);
        }
        while (resources.startsWith("/")) {
            resources = resources.substring(1);
        }
        basePath = resources;
        servletContext = filterConfig.getServletContext();
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Servlet path plus path info gives the path within the application, e.g. "/js/app.js".
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        URL url = findResource(path);
        if (url == null) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse resp = (HttpServletResponse) response;
        String mimeType = servletContext == null ? null : servletContext.getMimeType(path);
        // Extensions the container does not know fall back to a generic binary type.
        resp.setContentType(mimeType == null ? "application/octet-stream" : mimeType);
        InputStream input = url.openStream();
        try {
            OutputStream output = resp.getOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            // Only the resource stream is closed here; the response stream is left to the
            // container.
            input.close();
        }
    }

    /**
     * 查找类路径下的文件，目录返回null
     */
    private URL findResource(String path) throws IOException {
        // An empty path, the root "/" and any path ending in a slash are treated as directories
        // and skipped.
        if (path.length() <= 1 || path.endsWith("/")) {
            return null;
        }
        String name = basePath + (path.startsWith("/") ? path : "/" + path);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader is tried first, then this class's own loader.
        URL url = loader == null ? null : loader.getResource(name);
        if (url == null) {
            url = ResourceFilter.class.getClassLoader().getResource(name);
        }
        if (url == null || isDirectory(url)) {
            return null;
        }
        return url;
    }

    private boolean isDirectory(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).isDirectory();
            } catch (Exception e) {
                // A file URL that cannot be turned into a File is treated as a directory, so it is
                // never served.
                return true;
            }
        }
        URLConnection connection = url.openConnection();
        if (connection instanceof JarURLConnection) {
            // Inside a jar, the entry's own directory flag decides.
            return ((JarURLConnection) connection).getJarEntry().isDirectory();
        }
        // Any other protocol is taken to be a file.
        return false;
    }

    public void destroy() {

    }
}
