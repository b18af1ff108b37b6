/*
 * Renders the recorded exceptions for one service method and side as a doT-templated list. create
 * scans the dump from StatisticsContext for keys whose side, exception type, service and method
 * all equal this creator's. It turns each cached Throwable into a map of display fields with an
 * HTML-escaped stack trace and embeds the list as JSON in a script block. Each matching key adds
 * its own script; when nothing matches, nothing is appended.
 */
package com.prinerel.pegasus.console.html.creator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.prinerel.orion.util.collection.LRUCache;
import com.prinerel.pegasus.console.html.builder.HtmlBuilder;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 最近10条异常内容生成类
 */
public class Recent10ExceptionsCreator implements HtmlCreator{
    
    private boolean isClient;
    
    private String exceptionType;
    
    private String servive;
    
    private String method;

    private HtmlBuilder htmlBuilder;
    
    private static final String NEWLINE="\n";
    
    private static final String TAB="\t";
    
    private static final String HTML_NEWLINE = "<br/>";
    
    private static final String HTML_NBSP = "&nbsp;&nbsp;";
    
    /**
     * exceptionType, service and method must be non-null, since create calls equals on them.
     */
    public Recent10ExceptionsCreator(boolean isClient,String exceptionType,String service, String method) {
        this.isClient = isClient;
        this.exceptionType = exceptionType;
        this.servive = service;
        this.method = method;
        htmlBuilder = new HtmlBuilder();
    }
    
    

    @Override
    public String create() throws IOException {
        Map<Statistics, LRUCache<Throwable, Statistics>> allExceptions = StatisticsContext.getAllExceptionDump(false);
        for (Map.Entry<Statistics, LRUCache<Throwable, Statistics>> entry : allExceptions.entrySet()) {
            Statistics statistics = entry.getKey();
            if(this.isClient == statistics.isClient() && this.exceptionType.equals(statistics.getExceptionType())
                    && this.servive.equals(statistics.getService()) && this.method.equals(statistics.getMethod())){
                LRUCache<Throwable, Statistics> throwableLRUCache = entry.getValue();
                // 10 is only a starting capacity; the list grows if the cache holds more entries.
                List<Map<String,String>> mapList = new ArrayList<Map<String,String>>(10);
                Map<String,String> map = null;
                for (Map.Entry<Throwable, Statistics> entry1 : throwableLRUCache.entrySet()) {
                    Throwable throwable = entry1.getKey();
                    map = new HashMap<String,String>();
                    
                    map.put("isClient", String.valueOf(this.isClient));
                    map.put("service", this.servive);
                    // host is the peer's address: the server ip when viewing the client side, the
                    // client ip when viewing the server side.
                    map.put("host", this.isClient ? entry1.getValue().getServerIp() : entry1.getValue().getClientIp());
                    map.put("occurTime", entry1.getValue().getOccurTime());
                    map.put("method", this.method);
                    map.put("exceptionType", this.exceptionType);
                    map.put("message", getStackTrace(throwable));
                    
                    mapList.add(map);
                }
                

                
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
                objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                objectMapper.enable(SerializationFeature.WRITE_CHAR_ARRAYS_AS_JSON_ARRAYS);
                objectMapper.enable(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN);// BigDecimal值序列话的时候避免科研计数法输出
                objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
                
                // Rewriting "</" keeps a field containing </script> from closing the script
                // element, and JSON reads \/ back as /.
                String json = objectMapper.writeValueAsString(mapList).replace("</", "<\\/");
                
                htmlBuilder.script().type("text/javascript").close();
                // No newline follows this statement, so the next statement sits on the same line,
                // separated by the semicolon.
                htmlBuilder.append("var messages = " + json).semicolon();
                htmlBuilder.append("var pagefn = doT.template(document.getElementById('exceptionstmpl').text);").newline();
                htmlBuilder.append("document.getElementById('exception_content').innerHTML = pagefn(messages);").newline();
                htmlBuilder.scriptEnd();
            }
            
        }
        
        // The builder is not cleared here, so calling create twice without clean repeats the
        // earlier output.
        return htmlBuilder.toString();
    }



    @Override
    public void clean() {
        htmlBuilder.clean();
    }
    
    /**
     * Collects the full printStackTrace output, causes included, into one string.
     */
    private String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        // Escaping comes before the replacements, so the inserted <br/> and &nbsp; markup survives
        // while < and & inside the trace display literally. For example, each line break becomes
        // <br/> and each tab becomes two non-breaking spaces.
        String result = StringEscapeUtils.escapeHtml(sw.toString());
        result = result.replaceAll(NEWLINE, HTML_NEWLINE).replaceAll(TAB, HTML_NBSP);
        return result;
    }
}
