/*
 * Jackson wrapper offered as two shared instances: one omits null properties on output, the other
 * writes them all. Both ignore unknown properties when reading and allow serializing beans that
 * have no properties. Parse and write errors are rethrown as IllegalArgumentException.
 */
package com.prinerel.pegasus.server.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON转换工具
 */
public class JsonBinder {

    private static final JsonBinder NON_NULL_BINDER = new JsonBinder(JsonInclude.Include.NON_NULL);

    private static final JsonBinder ALWAYS_BINDER = new JsonBinder(JsonInclude.Include.ALWAYS);

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Private, so only the two static instances exist; an ObjectMapper that is configured once can
     * be shared across threads.
     */
    private JsonBinder(JsonInclude.Include include) {
        mapper.setSerializationInclusion(include);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static JsonBinder getNonNullBinder() {
        return NON_NULL_BINDER;
    }

    public static JsonBinder getAlwaysBinder() {
        return ALWAYS_BINDER;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, mapper.getTypeFactory().constructType(clazz));
    }

    public <T> T fromJson(String json, JavaType javaType) {
        // Null or empty input yields null instead of an error.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(json, javaType);
        } catch (Exception e) {
            // The message includes the full input text.
            throw new IllegalArgumentException("Parse json[" + json + "] to " + javaType + " failed.", e);
        }
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Write " + object + " to json failed.", e);
        }
    }

    /**
     * 将JSON对象的每个顶层值转为文本: 字符串取其值，对象与数组取其JSON
     */
    public Map<String, String> toMap(String json) {
        JsonNode root = fromJson(json, JsonNode.class);
        Map<String, String> map = new HashMap<String, String>();
        // For a top-level array or scalar, fields() yields nothing, so the map stays empty.
        if (root != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode value = field.getValue();
                // Example: {"a":"x","b":1,"c":{"d":2},"e":null} gives a=x, b=1, c={"d":2} and
                // e=null.
                map.put(field.getKey(), value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
            }
        }
        return map;
    }
}
