package com.prinerel.pegasus.server.remoting;

import com.prinerel.pegasus.common.remoting.RpcResponse;

/**
 * 服务器连接通道接口
 *
 */
public interface Channel {

	/**
	 * 获取客户端IP
	 * @return
	 */
	String getRemoteIp();
	
	/**
	 * 发送响应对象给对端
	 * @param response
	 */
	void write(RpcResponse response);
	
}
