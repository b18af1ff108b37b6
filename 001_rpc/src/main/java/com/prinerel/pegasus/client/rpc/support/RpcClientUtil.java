/*
 * Adds call context to exceptions from remote calls by rewriting Throwable's private detailMessage
 * field through reflection. The field is looked up once, when the class loads.
 */
package com.prinerel.pegasus.client.rpc.support;

import com.prinerel.pegasus.client.remoting.Client;
import com.prinerel.pegasus.common.remoting.RpcRequest;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClientUtil {

    private static Logger logger = LoggerFactory.getLogger(RpcClientUtil.class);

    private static Field errorDetailField;

    static {
        try {
            errorDetailField = Throwable.class.getDeclaredField("detailMessage");
            errorDetailField.setAccessible(true);
        } catch (Exception e) {
            // When the lookup or setAccessible fails, the field stays null and enrichException
            // does nothing.
            logger.warn("Get throwable class's detailMessage field failed, close exception detail enrich function.", e);
        }
    }

    /**
     * Mutates the given throwable in place: its message becomes the old message, a CRLF, then the
     * enrichErrorMsg block. Failures are logged, and the exception is then still thrown to the
     * caller with its message unchanged.
     */
    public static void enrichException(Throwable error, Client client, RpcRequest request) {
        if (errorDetailField != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(error.getMessage()).append("\r\n")
                .append(enrichErrorMsg("remote service exception detail", client, request));
                errorDetailField.set(error, sb.toString());
            } catch (Exception e) {
                logger.warn("Enrich remote call exception detail failed.", e);
            }
        }
    }

    /**
     * Produces three CRLF-separated lines, e.g. "**********remote service exception detail:::
     * host:hostA:9000***********", then "seq:7, callType:<call type>, timeout:15000", then
     * "serviceName:orderService, methodName:find".
     */
    public static String enrichErrorMsg(String err, Client client, RpcRequest request) {
        return new StringBuilder()
                .append("**********").append(err).append(":::")
                .append(" host:").append(client.getAddress()).append("***********")
                .append("\r\nseq:").append(request.getSequence()).append(", callType:")
                .append(request.getCallType()).append(", timeout:").append(request.getTimeout())
                .append("\r\nserviceName:").append(request.getServiceName()).append(", methodName:")
                .append(request.getMethodName()).toString();
    }
}
