/*
 * One data point of a chart line, with a service and method name telling lines apart; callers fold
 * samples into it through the add, max, min and increment methods.
 */
package com.prinerel.pegasus.console.bean;

public class GraphInfoBean {
	// 一图给多线，需要serviceName，methodName,用以标示每条曲线。
	private String timeNode;
	/**
	 * Single accumulator shared by addValue, maxValue and minValue, so whichever of them callers
	 * use decides what it holds.
	 */
	private double value;
	private long   countNoZero;
	private String  serviceName;
	private String 	methodName;


	private double tps_m;
	private double tps_M;
	private double tps;

	public double getTps_m() {
		return tps_m;
	}

	public void setTps_m(double tps_m) {
		this.tps_m = tps_m;
	}

	public double getTps_M() {
		return tps_M;
	}

	public void setTps_M(double tps_M) {
		this.tps_M = tps_M;
	}

	public long getCountNoZero() {
		return countNoZero;
	}

	public void setCountNoZero(long countNoZero) {
		this.countNoZero = countNoZero;
	}
	public String getTimeNode() {
		return timeNode;
	}
	public void setTimeNode(String timeNode) {
		this.timeNode = timeNode;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Only ever goes up by one; nothing in this class reads it.
	 */
	public void countNoZeroIncrement(){
		this.countNoZero ++ ;
	}
	public void addValue(double value ){
		this.value = this.value + value;
	}

	public void maxValue(double max){
		if(this.value < max){
			this.value = max;
		}
	}

	/**
	 * Treats 0.0 as "no value yet": from 0, min(5) gives 5, then min(3) gives 3, min(0) is ignored
	 * and keeps 3, and min(-2) gives -2 because -2 is nonzero and below 3.
	 */
	public void minValue(double min){
		if((min != 0.0 && this.value > min) || (this.value == 0.0 && min > 0)){
			this.value = min;
		}
	}

	/**
	 * tps_M starts at 0.0, so negative inputs never change it.
	 */
	public void maxTps_M(double Tps_M){
		if (this.tps_M < Tps_M){
			this.tps_M = Tps_M;
		}
	}

	/**
	 * Same zero-as-unset rule as minValue: a 0.0 input is ignored, and a 0.0 current value is
	 * replaced by any positive input.
	 */
	public void minTps_m(double Tps_m){
		if((Tps_m != 0.0 && this.tps_m > Tps_m) || (this.tps_m == 0.0 && Tps_m > 0)){
			this.tps_m = Tps_m;
		}
	}

	public  double getTps(){
		return this.tps;
	}

	public  void setTps(double tps){
		this.tps = tps;
	}
}
