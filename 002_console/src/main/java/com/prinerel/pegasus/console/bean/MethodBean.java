/*
 * Collects per-method call statistics. Counters grow through the add methods, minimum and maximum
 * rates and response times through the min and max helpers, and averages are set directly. getTps
 * and getRt join average, minimum and maximum into one display string each.
 */
package com.prinerel.pegasus.console.bean;

public class MethodBean {
    private String service;
    private String name;
    private long   total;
    private long   success;
    private long   fail;
    private double tps_a;
    private double tps_m;
    private double tps_M;
    private double rt_a;
    private double rt_m;
    private double rt_M;
    /**
     * Has no setter; it starts at 0.0 and changes only through addAllRt.
     */
    private double allRt;
    private long   timeout;
    /**
     * Moved up and down by the increment and decrement methods or replaced by setCountNoZero;
     * nothing here reads it.
     */
    private long   countNoZero;

    public long getCountNoZero() {
        return countNoZero;
    }

    public void setCountNoZero(long countNoZero) {
        this.countNoZero = countNoZero;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getSuccess() {
        return success;
    }

    public void setSuccess(long success) {
        this.success = success;
    }

    public long getFail() {
        return fail;
    }

    public void setFail(long fail) {
        this.fail = fail;
    }

    public double getTps_a() {
        return tps_a;
    }

    public void setTps_a(double tps_a) {
        this.tps_a = tps_a;
    }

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

    public double getRt_a() {
        return rt_a;
    }

    public void setRt_a(double rt_a) {
        this.rt_a = rt_a;
    }

    public double getRt_m() {
        return rt_m;
    }

    public void setRt_m(double rt_m) {
        this.rt_m = rt_m;
    }

    public double getRt_M() {
        return rt_M;
    }

    public void setRt_M(double rt_M) {
        this.rt_M = rt_M;
    }

    public double getAllRt() {
        return allRt;
    }

    public void countNoZeroIncrement() {
        this.countNoZero++ ;
    }

    /**
     * Has no lower bound, so calling this more often than countNoZeroIncrement makes the counter
     * negative.
     */
    public void countNoZeroDecrement() {
        this.countNoZero-- ;
    }

    /**
     * Joins the values with Double.toString, e.g. tps_a 2.5, tps_m 1.0, tps_M 4.0 gives
     * "2.5/1.0/4.0"; unset fields show as "0.0".
     */
    public String getTps(){
        return this.tps_a+"/"+this.tps_m+"/"+this.tps_M;
    }

    public String getRt(){
        return this.rt_a+"/"+this.rt_m+"/"+this.rt_M;
    }

    /**
     * rt_M starts at 0.0, so only positive response times raise it.
     */
    public void maxRt_M(double Rt_M) {
        if (this.rt_M < Rt_M) {
            this.rt_M = Rt_M;
        }
    }

    /**
     * 0.0 means "unset": from 0, min(8) gives 8, min(0) keeps 8, and min(3) gives 3.
     */
    public void minRt_m(double Rt_m) {
        if ((Rt_m != 0.0 && this.rt_m > Rt_m) || (this.rt_m == 0.0 && Rt_m > 0)) {
            this.rt_m = Rt_m;
        }
    }

    public void maxTps_M(double Tps_M) {
        if (this.tps_M < Tps_M) {
            this.tps_M = Tps_M;
        }
    }

    /**
     * Same zero-as-unset rule as minRt_m, applied to tps_m.
     */
    public void minTps_m(double Tps_m) {
        if ((Tps_m != 0.0 && this.tps_m > Tps_m) || (this.tps_m == 0.0 && Tps_m > 0)) {
            this.tps_m = Tps_m;
        }
    }

    /**
     * Plain long addition with no range check; like the other counters, it wraps on overflow and
     * accepts negative values.
     */
    public void addTotal(long val) {
        this.total += val;
    }

    public void addSuccess(long val) {
        this.success += val;
    }

    public void addFail(long val) {
        this.fail += val;
    }

    public void addTimeout(long val) {
        this.timeout += val;
    }

    public void addAllRt(double val) {
        this.allRt += val;
    }

}
