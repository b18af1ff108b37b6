/*
 * Contract for converting the named string parameters of a request into the argument array of a
 * resolved service method.
 */
package com.prinerel.pegasus.server.remoting.support;

import com.prinerel.pegasus.server.rpc.repository.ServiceMethod;

import java.util.Map;

public interface ParameterUnmarshaller {
	
	/**
	 * 将输入参数转换为服务方法的参数
	 * @param parameters
	 * @param serviceMethod
	 * @return
	 */
	Object[] unmarshall(Map<String, String> parameters, ServiceMethod serviceMethod);
	
}
