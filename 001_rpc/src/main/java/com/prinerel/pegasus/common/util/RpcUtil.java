/*
 * Helpers for the remote IP of a Netty channel, and for wrapping Byte, Short, Float and Character
 * values so they keep their type across a hessian round trip. normalize stores such values as a
 * type name plus text, and denormalize rebuilds them. The array forms apply this element by
 * element into a new array.
 */
package com.prinerel.pegasus.common.util;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;

/**
 * RPC工具类
 */
public final class RpcUtil {

    private RpcUtil() {
    }

    /**
     * 获取通道对端IP
     */
    public static String getSourceIp(Channel channel) {
        // A null channel, or an address that is not an IP socket address, yields null.
        SocketAddress address = channel != null ? channel.getRemoteAddress() : null;
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getAddress().getHostAddress();
        }
        return null;
    }

    /**
     * 包装hessian会还原成其他类型的值(Byte, Short, Float, Character)
     */
    public static Object normalize(Object value) {
        // Every other value, including null, passes through unchanged.
        if (value instanceof Byte || value instanceof Short || value instanceof Float || value instanceof Character) {
            return new NormalizedValue(value);
        }
        return value;
    }

    public static Object[] normalize(Object[] values) {
        if (values == null) {
            return null;
        }
        // A new array is filled, so the caller's array stays as it was; null input gives null.
        Object[] normalized = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            normalized[i] = normalize(values[i]);
        }
        return normalized;
    }

    public static Object denormalize(Object value) {
        return value instanceof NormalizedValue ? ((NormalizedValue) value).restore() : value;
    }

    public static Object[] denormalize(Object[] values) {
        if (values == null) {
            return null;
        }
        Object[] denormalized = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            denormalized[i] = denormalize(values[i]);
        }
        return denormalized;
    }

    /**
     * 以类型名与文本保存的值，序列化后类型不变
     */
    static class NormalizedValue implements Serializable {

        private static final long serialVersionUID = -7718364620436416384L;

        private String type;

        private String text;

        NormalizedValue(Object value) {
            // The simple name is enough, because only these four java.lang wrapper types are ever
            // wrapped.
            this.type = value.getClass().getSimpleName();
            this.text = String.valueOf(value);
        }

        Object restore() {
            if ("Byte".equals(type)) {
                return Byte.valueOf(text);
            } else if ("Short".equals(type)) {
                return Short.valueOf(text);
            } else if ("Float".equals(type)) {
                return Float.valueOf(text);
            }
            // Any other type name falls through to Character: e.g. text "x" restores to 'x'.
            return text.charAt(0);
        }
    }
}
