/*
 * Console data for one exception type: whether it came from the client side, a total count, and
 * per-method entries that hold their own counts and the captured throwables. Counts are stored as
 * given by callers; nothing here derives them from the lists.
 */
package com.prinerel.pegasus.console.html;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页异常列表: 一种异常类型在各服务方法上的发生次数
 */
public class ExceptionInfo {

    private boolean isClient;

    private String exceptionType;

    private int exceptionCount;

    /**
     * Starts empty and is returned directly, so callers add method entries to this very list.
     */
    private List<MethodExceptionInfo> methodExceptions = new ArrayList<MethodExceptionInfo>();

    public void setClient(boolean isClient) {
        this.isClient = isClient;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public int getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(int exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public List<MethodExceptionInfo> getMethodExceptions() {
        return methodExceptions;
    }

    /**
     * 一个服务方法上的异常
     */
    public static class MethodExceptionInfo {

        private String name;

        private String service;

        private String method;

        /**
         * Occurrences of this exception type on this service method.
         */
        private int count;

        // 异常对象只留在内存，不输出到页面(堆栈在异常详情页)
        @JsonIgnore
        private List<Throwable> throwables = new ArrayList<Throwable>();

        public void setName(String name) {
            this.name = name;
        }

        public void setService(String service) {
            this.service = service;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Returned directly, so callers append the captured exceptions here.
         */
        public List<Throwable> getThrowables() {
            return throwables;
        }
    }
}
