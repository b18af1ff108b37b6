/*
 * Turns client-side RPC result events into console statistics. notify drops every event outside a
 * fixed set of eight invocation result types. For an accepted event it finds the request and
 * client in the event source or in its properties, and builds a Statistics from the service, the
 * method, this host and the server address. It then records the exception class name, if there is
 * one, and hands everything to doNotify. Each subclass checks for its own event type in doNotify,
 * so every subclass sees each accepted event and returns early on the rest. notify reads the
 * pegasus.console.enabled system property on each call, so setting it to "false" stops recording
 * at runtime.
 */
package com.prinerel.pegasus.console.listener.client;

import com.prinerel.orion.util.net.NetUtil;
import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.client.rpc.InvocationInvokeContext;
import com.prinerel.pegasus.common.event.AsyncNotifyListener;
import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.console.listener.Statistics;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractClientNotifyListener implements AsyncNotifyListener {
    private static final String UNKNOWN_HOST = "unknown";
    private static final String UNKNOWN_SERVICE = "unknown-service";
    private static final String UNKNOWN_METHOD = "unknown-method";
    /**
     * Set once at class load: getHost still sees this field as null, so it asks NetUtil for the
     * local address, and that address then tags every Statistics as the calling host.
     */
    protected static String host = getHost();

    /**
     * 获取本主机的ip
     *
     * @return String 主机ip
     */
    private static String getHost() {
        if (host == null) {
            host = NetUtil.getLocalHost();
        }
        return host;
    }

    @Override
    public void notify(Event event) {
        String serverEnabled = System.getProperty("pegasus.console.enabled");
        if ("false".equals(serverEnabled)) {
            return;
        }
        // Only these eight types go on to the lookups below; any other type returns without
        // touching statistics.
        if(event.getType().equals("invoke-failed")
                ||event.getType().equals("sync-succeed-response")
                ||event.getType().equals("sync-fail-response")
                ||event.getType().equals("future-succeed-response")
                ||event.getType().equals("future-fail-response")
                ||event.getType().equals("callback-succeed-response")
                ||event.getType().equals("callback-fail-response")
                ||event.getType().equals("oneway-succeed")
        ) {
            RpcRequest request = null;
            Client client = null;
            Object source = event.getSource();
            // An InvocationInvokeContext supplies both request and client, while a bare RpcRequest
            // or Client supplies only one; whatever is still null falls back to the "request" and
            // "client" event properties below.
            if (source != null) {
                if (source instanceof RpcRequest) {
                    request = (RpcRequest) source;
                } else if (source instanceof InvocationInvokeContext) {
                    request = ((InvocationInvokeContext) source).getRequest();
                    client = ((InvocationInvokeContext) source).getClient();
                } else if (source instanceof Client) {
                    client = (Client) source;
                }
            }
            if (request == null) {
                request = (RpcRequest) event.getProperty("request");
            }
            if (client == null) {
                client = (Client) event.getProperty("client");
            }
            // Without a request the event is still counted, under the unknown-service and
            // unknown-method key, so that a subclass gets a non-null Statistics.
            Statistics statistics = null;
            if(request != null){
                statistics = new Statistics(request.getServiceName(), request.getMethodName(), host, getServer(client), true);
            }else{
                statistics = new Statistics(UNKNOWN_SERVICE, UNKNOWN_METHOD, host, getServer(client), true);
            }
            // The exception property may be absent; then no exception type is set and ex reaches
            // doNotify as null.
            Throwable ex = (Throwable)event.getProperty("exception");
            if(ex != null){
                statistics.setExceptionType(ex.getClass().getName());
            }
            doNotify(event,statistics,request,ex);
        }
    }

    /**
     * 调用子类监听器的接口
     *
     * @param ex:    用于统计异常
     */
    abstract protected void doNotify(Event event,Statistics statistics,RpcRequest request,Throwable ex);

    /**
     * 获取客户端调用的服务端地址
     * @param client 客户端对象
     * @return String
     */
    private String getServer(Client client) {
        // A null client and a null IP both give "unknown"; otherwise ObjectUtils returns the IP's
        // toString.
        if(client==null) return UNKNOWN_HOST;
        return ObjectUtils.toString(client.getIp(), UNKNOWN_HOST);
    }
}
