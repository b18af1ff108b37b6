/*
 * Serves a report page by setting an HTML content type, asking the subclass for an HtmlCreator
 * built from the request, and then writing the response body. If the subclass asks for it, a
 * static HTML file read from the classpath is written first, followed by the creator's generated
 * markup. Subclasses supply three things: the creator, whether to write the static file first, and
 * the resource path of that file.
 */
package com.prinerel.pegasus.console.html.servlet;

import com.prinerel.pegasus.console.html.creator.HtmlCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 功能:统计报表基础Servlet
 * 
 */
abstract public class AbstractStatisticsServlet extends HttpServlet {

	private static final long serialVersionUID = 5096347730490412504L;
	
	/**
	 * 报表页面输出的内容类型
	 */
	protected static final String CONTENT_TYPE = "text/html;charset=utf-8";
	
	protected static final String BASE_PATH = "static";
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		//设置页面输出的内容类型
		resp.setContentType(CONTENT_TYPE);
		// The creator is built before anything is written to the body, so an exception from a
		// subclass's parameter checks reaches the container with no body written.
		doService(req, resp, getHtmlCreator(req));
	}
	
	/**
	 * 根据request请求的参数,返回具体执行的HtmlCreator
	 * @param request
	 * @return
	 */
	abstract HtmlCreator getHtmlCreator(HttpServletRequest request);
	
	
	/**
	 * 执行报表输出是否需要预先输出html的静态代码
	 * @return
	 */
	abstract boolean needWriteHtmlFirst();
	
	/**
	 * 获取需要预先输出的html静态代码文件路径
	 * @return
	 */
	abstract String getHtmlFile();
	
	/**
	 * 执行报表输出
	 * @param req
	 * @param resp
	 * @param htmlCreator 本次请求的HtmlCreator
	 * @throws IOException
	 */
	void doService(HttpServletRequest req, HttpServletResponse resp, HtmlCreator htmlCreator) throws IOException {
		if(needWriteHtmlFirst()) {
			// If the resource is missing, the method returns without writing anything, not even
			// the creator's output.
			InputStream input = getInputStream(getHtmlFile());
			if(input == null) { return; }
			
			byte[] data;
			// The whole file is buffered in memory before the response stream is touched, so a
			// read failure leaves the body empty.
			try{
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 8];
				int n = 0;
				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
				data =  output.toByteArray();
			}finally {
				 // Closing in finally releases the resource stream even when a read throws.
				 input.close();
			}
			
			OutputStream output = resp.getOutputStream();
			output.write(data);
			// The static bytes are sent unchanged, while the generated part is encoded as UTF-8 to
			// match CONTENT_TYPE; a null creator sends only the static part.
			if(htmlCreator != null ) {
				output.write(htmlCreator.create().getBytes("UTF-8"));
			}
			output.flush();
		}else{
			OutputStream output = resp.getOutputStream();
			if(htmlCreator != null ) {
				output.write(htmlCreator.create().getBytes("UTF-8"));
			}
			output.flush();
		}
	}
	
	/**
	 * 根据类加载器的方式来读取resources下的静态html代码
	 * @param uri
	 * @return
	 */
	protected InputStream getInputStream(String uri) {
		// The uri is resolved from the classpath root, e.g. "static/main.html", and yields null
		// when no such resource exists.
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(uri);
	}
	
}
