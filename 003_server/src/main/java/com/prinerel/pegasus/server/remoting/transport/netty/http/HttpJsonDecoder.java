/*
 * Turns each incoming HTTP request into an RpcRequest for the rest of the server pipeline, or
 * answers it directly. For requests to the JSON path, query-string and form-body parameters are
 * merged into one name-to-values map. The reserved _service and _method values pick a method in
 * the ServiceRepository, and the remaining values are unmarshalled into its arguments. Heartbeat
 * calls skip the repository. Any failure, and any request to another path, is answered on the
 * channel here and yields null, so nothing travels further upstream.
 */
package com.prinerel.pegasus.server.remoting.transport.netty.http;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.event.Notifications;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.DefaultRequest;
import com.prinerel.pegasus.common.remoting.exchange.ResponseFactory;
import com.prinerel.pegasus.common.util.RpcUtil;
import com.prinerel.pegasus.server.remoting.support.ParameterUnmarshaller;
import com.prinerel.pegasus.server.rpc.repository.ServiceMethod;
import com.prinerel.pegasus.server.rpc.repository.ServiceRepository;
import com.prinerel.pegasus.server.util.JsonBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpJsonDecoder extends OneToOneDecoder {
    private static Logger logger = LoggerFactory.getLogger(HttpJsonDecoder.class);

    private static final String JSON_URL = "/rpc.json";

    private static final String FAVICON_URL = "/favicon.ico";

    /**
     * Static, so every decoder instance shares it; getAndIncrement gives each request and each
     * decode-error response its own sequence number, even when channels are decoded on different
     * threads.
     */
    private static AtomicLong reqSequenceMaker = new AtomicLong();

    private ServiceRepository repository;

    private ParameterUnmarshaller parameterUnmarshaller;

    public HttpJsonDecoder(ServiceRepository repository, ParameterUnmarshaller parameterUnmarshaller) {
        this.repository = repository;
        this.parameterUnmarshaller = parameterUnmarshaller;
    }

    /**
     * Returns the RpcRequest to pass upstream, or null when the reply has already been written on
     * the channel here.
     */
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        HttpRequest request = (HttpRequest) msg;
        // The query string is dropped before the path is compared, so "/rpc.json?_service=a"
        // yields "/rpc.json".
        String url = StringUtils.substringBefore(request.getUri(), "?");
        String host = request.getHeader("Host");
        // Read before parsing so the flag can still be attached to the error response when
        // decoding fails.
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        if(JSON_URL.equals(url)) {//json-rpc
            try {
                Map<String, List<String>> parameters = new HashMap<String, List<String>> ();
                // Query values are added before body values, so when a name appears in both,
                // getParameterValue returns the query-string one.
                populateGetParameter(request, parameters);
                populatePostParameter(request, parameters);

                String serviceName = getRequiredParameterValue(parameters, "_service");
                String methodName = getRequiredParameterValue(parameters, "_method");

                // heartbeat request, answered without service lookup
                if(("http://service.rpc.example/pegasusService/heartbeatService".equals(serviceName)
                        || "heartbeatService".equals(serviceName))
                        && "heartbeat".equals(methodName)) {
                    return createHeartbeatRequest();
                }

                // Runs after the heartbeat check, so heartbeats need no argument parsing.
                Map<String, String> methodParams = resolveMethodParams(parameters);

                // Maps the caller's service name to the name the repository knows; null means
                // there is no such service.
                String resolvedServiceName = repository.resolveServiceName(serviceName);
                if(resolvedServiceName == null) {
                    throw new HttpRpcException("Service[" + serviceName + "] is not found.");
                }

                // The method is chosen by its name together with the set of argument names, so
                // overloads are told apart by which parameter names the caller sent.
                ServiceMethod serviceMethod = repository.getMethodByParamName(resolvedServiceName, methodName, methodParams.keySet());
                if(serviceMethod == null) {
                    throw new HttpRpcException("Can't find method to match specified input[service : " + resolvedServiceName + ", method : " + methodName + "] and parameter names.");
                }

                // The parameter types come from the reflected method, and the unmarshaller
                // converts the string values to match them.
                RpcRequest serviceRequest = createServiceRequest(resolvedServiceName, methodName, serviceMethod.getMethod().getParameterTypes(), parameterUnmarshaller.unmarshall(methodParams, serviceMethod));
                // The encoder and KeepAliveHandler read this later to decide whether to close the
                // connection after the response.
                serviceRequest.setContext("_req-context-http-keepalive", keepAlive);

                return serviceRequest;
            } catch (Exception e) {
                Notifications.notify(Event.Events.create("process-decode-json-failed").setProperty("req-source-ip", RpcUtil.getSourceIp(channel)).setError(e).get());
                logger.warn("Decode http request to RpcRequest failed.", e);

                //outer error handle, no filter-chain
                RpcResponse errorResponse = ResponseFactory.createThrowableResponse(reqSequenceMaker.getAndIncrement(), (byte) 9, e);
                // The failed request's keep-alive choice is carried on the error response so
                // downstream handlers treat it like a normal reply.
                errorResponse.setContext("_req-context-http-keepalive", keepAlive);

                channel.write(errorResponse);

                // A OneToOneDecoder that returns null forwards nothing upstream, so the error
                // response written above is the only reply.
                return null;
            }
        } else {
            String htmlContent = "";
            // A favicon request gets an empty HTML body instead of the usage page.
            if(!FAVICON_URL.equals(url)) {
                // The Host header is escaped so its value appears in the page as text, not as
                // markup.
                htmlContent =
                        new StringBuilder("Welcome to pegasus' 'http-json' interface, you should send json request to '")
                                .append(JSON_URL).append("', as follows:<br/><br/><br/>")
                                .append("http[s]://").append(StringEscapeUtils.escapeHtml(host)).append(JSON_URL).append("?")
                                .append("_service").append("=").append("xxxService_1.0.0").append("&")
                                .append("_method").append("=").append("xxxMethod").append("&")
                                .append("_param").append("=").append("{\"param1\" : \"xxx\", \"param2\" : \"yyy\"}")
                                .toString();
            }
            ChannelFuture future = channel.write(NettyHttpUtil.createHtmlResponse(htmlContent, keepAlive));

            // Without keep-alive, the connection is closed once the page has been written.
            if(!keepAlive)
            {
                future.addListener(ChannelFutureListener.CLOSE);
            }

            return null;
        }
    }

    /**
     * When _param is present, its JSON object alone supplies the arguments and every other
     * parameter is ignored. Otherwise each parameter whose name does not start with an underscore
     * becomes an argument; for example, _service=s&_method=m&a=1&b=2 gives {a=1, b=2}.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> resolveMethodParams(Map<String, List<String>> parameters) {
        //_param json-format
        String methodParam = getParameterValue(parameters, "_param");
        if(methodParam != null) {
            return JsonBinder.getNonNullBinder().toMap(methodParam);
        }

        Map<String, String> params = new HashMap<String, String>(parameters.size());
        for(Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            if(!entry.getKey().startsWith("_")) {//ignore reserved.
                params.put(entry.getKey(), resolveParamValue(entry.getValue()));
            }
        }

        return params;
    }

    // 泛型参数 : List<xxx>
    // 数组参数 : xxx[]

    private String resolveParamValue(List<String> values) {
        // A missing or empty value list gives null, and a single value is returned as is. Several
        // values are joined into a bracketed list, so a=1&a=2 gives "[1,2]", matching the list and
        // array forms noted above.
        if(values == null || values.isEmpty()) {
            return null;
        }

        if(values.size() == 1) {
            return values.get(0);
        } else {
            StringBuilder result = new StringBuilder();
            result.append("[");
            for(int i = 0; i < values.size(); i++) {
                result.append(i > 0 ? "," : "").append(values.get(i));
            }
            result.append("]");

            return result.toString();
        }
    }

    private String getRequiredParameterValue(Map<String, List<String>> parameters, String param) {
        // A missing required parameter aborts decoding; decode's catch turns the exception into an
        // error response.
        String paramVal = getParameterValue(parameters, param);
        if(paramVal == null) {
            throw new HttpRpcException("Http-Param[" + param + "] is required.");
        }

        return paramVal;
    }

    private String getParameterValue(Map<String, List<String>> parameters, String param) {
        List<String> paramVals = parameters.get(param);
        if(paramVals == null) {
            return null;
        }

        // Only the first value counts when a name repeats.
        return paramVals.get(0);
    }

    //heartbeat
    private Object createHeartbeatRequest() {
        // The heartbeat request always uses the full service name, even when the caller sent the
        // short form, and carries no parameter types or arguments.
        RpcRequest request = new DefaultRequest("http://service.rpc.example/pegasusService/heartbeatService", "heartbeat", null, null, (byte) 9, (byte) 1, 30000);
        request.setSequence(reqSequenceMaker.getAndIncrement());
        request.setCallType(1);
        request.setCreateMillisTime(System.currentTimeMillis());

        return request;
    }

    private RpcRequest createServiceRequest(String serviceName, String methodName, Class<?>[] parameterClasses, Object[] unmarshalled) {
        // Same shape as the heartbeat request, but with the resolved method's parameter types and
        // the unmarshalled arguments.
        RpcRequest request = new DefaultRequest(serviceName, methodName, parameterClasses, unmarshalled, (byte) 9, (byte) 2, 30000);
        request.setSequence(reqSequenceMaker.getAndIncrement());
        request.setCallType(1);
        request.setCreateMillisTime(System.currentTimeMillis());

        return request;
    }

    private void populatePostParameter(HttpRequest request, Map<String, List<String>> parameters) {

        try {
            HttpMethod method = request.getMethod();
            // A form body is read only for these methods; GET and other methods contribute
            // query-string parameters alone.
            if(HttpMethod.POST.equals(method) || HttpMethod.PUT.equals(method) || HttpMethod.PATCH.equals(method)) {

                // Passing false keeps decoded body parts in memory rather than on disk.
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);

                List<InterfaceHttpData> bodyHttpDatas = decoder.getBodyHttpDatas();
                for(InterfaceHttpData bodyHttpData : bodyHttpDatas) {
                    // Only form fields are taken; file uploads and other body parts are skipped.
                    if(bodyHttpData.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
                        Attribute attribute = (Attribute) bodyHttpData;
                        addParameters(parameters, attribute.getName(), attribute.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // Any body-decoding problem is rethrown as HttpRpcException, which decode's catch
            // reports to the caller.
            throw new HttpRpcException("Populate http post parameters failed.", e);
        }
    }

    private void populateGetParameter(HttpRequest request, Map<String, List<String>> parameters) {

        try {
            // The whole URI is passed so the decoder parses its query part; a URI with no query
            // gives an empty map.
            QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());

            Map<String, List<String>> params = decoder.getParameters();
            if(!params.isEmpty()) {
                for(Map.Entry<String, List<String>> entry : params.entrySet()) {
                    addParameters(parameters, entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            throw new HttpRpcException("Populate http get parameters failed.", e);
        }
    }

    /**
     * Creates the list the first time a name is seen, then appends either a single String or every
     * element of a List, keeping arrival order.
     */
    @SuppressWarnings("unchecked")
    private void addParameters(Map<String, List<String>> parameters, String name, Object value) {
        List<String> values = parameters.get(name);
        if(values == null) {
            values = new ArrayList<String> ();
            parameters.put(name, values);
        }

        if(value instanceof String) {
            values.add((String) value);
        } else if(value instanceof List) {
            values.addAll((List<String>)value);
        }
    }
}
