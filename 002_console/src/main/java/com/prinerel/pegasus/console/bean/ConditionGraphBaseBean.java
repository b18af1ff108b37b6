/*
 * Plain mutable holder for chart query conditions: host scope, client flag, a time label or range,
 * a graph time type, and the service and method a chart is about. It has no logic or validation;
 * every field starts null or false until a setter runs.
 */
package com.prinerel.pegasus.console.bean;

import com.prinerel.pegasus.console.comm.Constant;

/**
 * ConditionGraphBean's copy constructor copies each of these nine fields through its setter, so a
 * field added here must also be added there or copies will leave it unset.
 */
public class ConditionGraphBaseBean {
    private String               statiTime;
    private boolean              isAllHost;
    private String               hostip;
    /**
     * Uses Constant.GraphStatiTimeType, not the StatiTimeType used by ConditionBean.
     */
    private Constant.GraphStatiTimeType type;
    private boolean              isClient;
    private String               startTime;
    private String               endTime;
    private String				 realServiceName;
    private String               methodName;




    public String getHostip() {
        return hostip;
    }

    public void setHostip(String hostip) {
        this.hostip = hostip;
    }

    public String getStatiTime() {
        return statiTime;
    }

    public void setStatiTime(String statiTime) {
        this.statiTime = statiTime;
    }

    public boolean isAllHost() {
        return isAllHost;
    }

    /**
     * Named setAllHost, so the bean property is "allHost"; isClient and setClient follow the same
     * pattern.
     */
    public void setAllHost(boolean isAllHost) {
        this.isAllHost = isAllHost;
    }

    public boolean isClient() {
        return isClient;
    }

    public void setClient(boolean isClient) {
        this.isClient = isClient;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Constant.GraphStatiTimeType getType() {
        return type;
    }

    public void setType(Constant.GraphStatiTimeType type) {
        this.type = type;
    }

    public String getRealServiceName() {
		return realServiceName;
	}

	public void setRealServiceName(String realServiceName) {
		this.realServiceName = realServiceName;
	}

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }


}
