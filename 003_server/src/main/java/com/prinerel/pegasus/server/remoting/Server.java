package com.prinerel.pegasus.server.remoting;

/**
 * 服务器接口
 *
 */
public interface Server {

	/**
	 * 启动服务器
	 */
	void start();
	
	/**
	 * 停止服务器
	 */
	void stop();
	
}
