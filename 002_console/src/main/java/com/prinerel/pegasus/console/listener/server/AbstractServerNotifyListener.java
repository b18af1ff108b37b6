/*
 * Turns RPC server events into Statistics records and passes them to a subclass through doNotify.
 * notify first drops the event if the pegasus.console.enabled system property is "false" or the
 * type is not one of eight process or business outcomes. It then pulls the request and client out
 * of the event source, takes the sequence and source IP from event properties, and builds a
 * Statistics tagged with the local host. Each subclass then checks the event type again and
 * updates StatisticsContext.
 */
package com.prinerel.pegasus.console.listener.server;

import com.prinerel.orion.util.net.NetUtil;
import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.common.event.AsyncNotifyListener;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.console.listener.Statistics;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractServerNotifyListener implements
										AsyncNotifyListener {
	
	private static final String UNKNOWN_HOST = "unknown";
	private static final String UNKNOWN_SERVICE = "unknown-service";
	private static final String UNKNOWN_METHOD = "unknown-method";
	/**
	 * Runs during class initialisation, when host is still null, so getHost always resolves
	 * NetUtil.getLocalHost once here and the result is shared by every subclass instance.
	 */
	protected static String host = getHost();	
	
	private static String getHost(){
		if(host == null){
			host = NetUtil.getLocalHost();
		}
		return host;
	}
	
	/**
	 * Picks the caller address in priority order: a non-blank req-source-ip attachment on the
	 * request, then the client's IP, then "unknown" when there is no client or its IP is null.
	 */
	private String getClient(RpcRequest request,Client client){
		String sourceIp = ObjectUtils.toString(request.getAttachment("req-source-ip"));
		if(StringUtils.isNotBlank(sourceIp)){
			return sourceIp;
		}
		
		if(client == null){
			return UNKNOWN_HOST;
		}
		return ObjectUtils.toString(client.getIp(), UNKNOWN_HOST);
	}
	
	@Override
	public void notify(Event event) {
		
		// Only the exact string "false" turns reporting off; an unset property or any other value
		// lets events through.
		String serverEnabled = System.getProperty("pegasus.console.enabled");
		if("false".equals(serverEnabled)){
			return;
		}
		
		if(!event.getType().equals("process-failed") && 
			!event.getType().equals("process-timeout") && 
				!event.getType().equals("process-encode-failed") && 
				!event.getType().equals("process-encode-json-failed") && 
				!event.getType().equals("process-decode-failed") &&
				!event.getType().equals("process-decode-json-failed") && 
				!event.getType().equals("business-failed") && 
				!event.getType().equals("business-succeed")){
			return;
		}
		
		RpcRequest request = null;
		Client client = null;
		// Only an InvocationInvokeContext supplies both request and client; a bare Client gives no
		// request and so falls to the unknown-service branch below.
		Object source = event.getSource();
		
		if(source != null){
			if(source instanceof RpcRequest){
				request = (RpcRequest)source;
			}else if(source instanceof InvocationInvokeContext){
				request = ((InvocationInvokeContext)source).getRequest();
				client = ((InvocationInvokeContext)source).getClient();
			}else if(source instanceof Client){
				client = (Client)source;
			}
		}
		
		long sequence = 0;
		String ip = null;
		Object objSequence = event.getProperty("request-seq");
		Object objSourceIp = event.getProperty("req-source-ip");
		
		if(objSequence != null){
			// Long.valueOf throws NumberFormatException if the property's string is not a decimal
			// long, which would escape notify.
			sequence = Long.valueOf(objSequence.toString());
		}
		
		if(objSourceIp != null){
			ip = objSourceIp.toString();
		}
		
		Statistics statistics = null;
		
		if(request != null){
			// A request-seq property wins; the request's own sequence is used only when the
			// property is missing or parses to 0.
			if(sequence == 0){
				sequence = request.getSequence();
			}
			statistics = new Statistics(request.getServiceName(), 
					request.getMethodName(), getClient(request, client),host,false);
		}else{
			// Without a request, ip comes only from the event's req-source-ip property and stays
			// null if that is absent.
			statistics = new Statistics(UNKNOWN_SERVICE, UNKNOWN_METHOD, ip, host,false);
		}
		
		Throwable ex = (Throwable)event.getProperty("exception");
		if(ex != null){
			statistics.setExceptionType(ex.getClass().getName());
		}
		
		doNotify(event, statistics, sequence, ex);
	}
	
	protected abstract void doNotify(Event event,Statistics statistics,long sequence,Throwable ex);

}
