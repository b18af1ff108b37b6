/*
 * Signals that request parameters could not be converted into a service method's arguments; it
 * carries a message, a cause, or both.
 */
package com.prinerel.pegasus.server.remoting.support;

import com.prinerel.pegasus.common.RpcException;

public class ParameterMarshallException extends RpcException {

	private static final long serialVersionUID = 2702877176470415088L;
	
	public ParameterMarshallException(String message) {
		super(message);
	}

	public ParameterMarshallException(Throwable cause) {
		super(cause);
	}

	public ParameterMarshallException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
