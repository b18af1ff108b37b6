/*
 * Plain mutable holder for statistics query conditions, with one getter and setter per field and
 * no validation; strings and the enum start null and booleans false until set.
 */
package com.prinerel.pegasus.console.bean;

import com.prinerel.pegasus.console.comm.Constant;

public class ConditionBean {
	/**
	 * Stored exactly as given; this class checks neither its format nor its relation to startTime
	 * and endTime.
	 */
	private String                statiTime;
	private boolean               isAllHost;
	private String                hostip;
	private boolean               isClient;
	private Constant.StatiTimeType statiTimeType;
	private String                startTime;
	private String                endTime;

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
	 * The setter is named setAllHost, so the bean property is "allHost", not "isAllHost";
	 * setClient works the same way for isClient.
	 */
	public void setAllHost(boolean isAllHost) {
		this.isAllHost = isAllHost;
	}

	public String getHostip() {
		return hostip;
	}

	public void setHostip(String hostip) {
		this.hostip = hostip;
	}

	public boolean isClient() {
		return isClient;
	}

	public void setClient(boolean isClient) {
		this.isClient = isClient;
	}

	public Constant.StatiTimeType getStatiTimeType() {
		return statiTimeType;
	}

	public void setStatiTimeType(Constant.StatiTimeType statiTimeType) {
		this.statiTimeType = statiTimeType;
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

}
