/*
 * Turns a map of parameter name to JSON text into the argument array for a service method's
 * reflective call. The public method walks the method's declared parameter names in order, looks
 * up each value, and hands it, with the matching raw and generic parameter type, to the private
 * overload. That overload picks a Jackson collection, map, array or plain type to read the text
 * into. Any failure, including an unsupported parameter type, surfaces as a
 * ParameterMarshallException.
 */
package com.prinerel.pegasus.server.remoting.support;

import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.prinerel.pegasus.server.rpc.repository.ServiceMethod;
import com.prinerel.pegasus.server.util.JsonBinder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonParameterUnmarshaller implements ParameterUnmarshaller {

	private static final Object[] EMPTY = new Object[0];

	@Override
	public Object[] unmarshall(Map<String, String> parameters, ServiceMethod serviceMethod) {
		// A null or empty map yields a zero-length array, however many parameters the method
		// declares.
		if (parameters == null || parameters.isEmpty()) {
			return EMPTY;
		}
		try {
			List<String> parameterNames = serviceMethod.getParameterNames();
			Class<?>[] paramTypes = serviceMethod.getMethod().getParameterTypes();
			Type[] paramGenericTypes = serviceMethod.getMethod().getGenericParameterTypes();
			// The index pairs each name with the parameter type at the same position, so the names
			// are expected in declaration order; a name absent from the map passes a null value on
			// to be converted.
			Object[] unmarshalled = new Object[parameterNames.size()];
			int index = 0;
			for (String paramName : parameterNames) {
				String paramVal = parameters.get(paramName);
				unmarshalled[index] = unmarshall(paramName, paramVal, paramTypes[index], paramGenericTypes[index]);
				index++;
			}
			return unmarshalled;
		} catch (Exception e) {
			// The ParameterMarshallException thrown by the private overload for an unsupported
			// type is caught here as well and wrapped again under this message.
			throw new ParameterMarshallException("Unmarshall input parameters to service-method's parameters failed.", e);
		}
	}

	/**
	 * Only element, key and value types that are plain classes are handled; nested generics such
	 * as List<List<String>>, raw collections or maps, Object[] and Object itself all fall through
	 * to the exception at the end.
	 */
	private Object unmarshall(String paramName, String json, Class<?> clazz, Type type) {
		JsonBinder jsonBinder = JsonBinder.getNonNullBinder();
		if (Collection.class.isAssignableFrom(clazz)) {
			if (type instanceof ParameterizedType) {
				Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (elementType instanceof Class) {
					return jsonBinder.fromJson(json,
							CollectionType.construct(clazz, SimpleType.construct((Class<?>) elementType)));
				}
			}
		} else if (Map.class.isAssignableFrom(clazz)) {
			if (type instanceof ParameterizedType) {
				Type keyType = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (keyType instanceof Class) {
					Class<?> keyClazz = (Class<?>) keyType;
					// Map keys are limited to String, Character, Number subtypes, Boolean and
					// Date; any other key class also reaches the final exception.
					if (keyClazz == String.class || keyClazz == Character.class || Number.class.isAssignableFrom(keyClazz)
							|| keyClazz == Boolean.class || keyClazz == Date.class) {
						Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
						if (valueType instanceof Class) {
							return jsonBinder.fromJson(json,
									MapType.construct(clazz, SimpleType.construct(keyClazz), SimpleType.construct((Class<?>) valueType)));
						}
					}
				}
			}
		} else if (clazz.isArray()) {
			Class<?> elementType = clazz.getComponentType();
			if (elementType != Object.class) {
				return jsonBinder.fromJson(json, ArrayType.construct(SimpleType.construct(elementType), null, null));
			}
		} else if (clazz != Object.class) {
			// Text that is not a brace-wrapped object, and every value for a String parameter, is
			// re-encoded with toJson unless already wrapped in double quotes: 42 for an int
			// parameter is encoded first, "\"abc\"" is kept as is, and {"a":1} for a non-String
			// type is read directly.
			if (json != null && (!json.startsWith("{") || !json.endsWith("}") || clazz == String.class)) {
				json = json.length() > 1 && json.startsWith("\"") && json.endsWith("\"") ? json : jsonBinder.toJson(json);
			}
			return jsonBinder.fromJson(json, clazz);
		}
		throw new ParameterMarshallException(
				"Can't unmarshall param[" + paramName + ", value=" + StringUtils.abbreviate(json, 200) + "] to type[" + clazz + ", " + type + "].");
	}

}
