/*
 * Holds shared constants and turns a response message-type byte into a readable label for logs.
 */
package com.prinerel.pegasus.common;

/**
 * 公共常量
 */
public final class Constants {

    // netty的IO线程数
    public static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() + 1;

    private Constants() {
    }

    /**
     * 消息类型: 1-心跳, 2-成功, 3-服务异常, 4-框架失败
     */
    public static String messageType(byte messageType) {
        switch (messageType) {
            case 1:
                return "heartbeat";
            case 2:
                return "success";
            case 3:
                return "exception";
            case 4:
                return "failure";
            default:
                // Any other byte, including 0, maps to unknown.
                return "unknown";
        }
    }
}
