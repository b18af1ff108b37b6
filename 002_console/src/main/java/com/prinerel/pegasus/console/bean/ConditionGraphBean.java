/*
 * Adds a graph type and a statistic type to the base chart conditions, and can be built as a copy
 * of a base bean.
 */
package com.prinerel.pegasus.console.bean;

import com.prinerel.pegasus.console.comm.Constant;

public class ConditionGraphBean extends ConditionGraphBaseBean {
    private Constant.GraphType    graphType;
    private Constant.StatiType    statiType;


    public ConditionGraphBean() {
    }

    /**
     * Copies all nine inherited fields one by one through setters; graphType and statiType stay
     * null for the caller to set. Passing null throws NullPointerException on the first getter.
     */
    public ConditionGraphBean(ConditionGraphBaseBean conditionGraphBaseBean) {
        setType(conditionGraphBaseBean.getType());
        setAllHost(conditionGraphBaseBean.isAllHost());
        setClient(conditionGraphBaseBean.isClient());
        setHostip(conditionGraphBaseBean.getHostip());
        setStartTime(conditionGraphBaseBean.getStartTime());
        setEndTime(conditionGraphBaseBean.getEndTime());

        setMethodName(conditionGraphBaseBean.getMethodName());
        setRealServiceName(conditionGraphBaseBean.getRealServiceName());
        setStatiTime(conditionGraphBaseBean.getStatiTime());
    }

    public Constant.GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(Constant.GraphType graphType) {
        this.graphType = graphType;
    }

    public Constant.StatiType getStatiType() {
        return statiType;
    }

    public void setStatiType(Constant.StatiType statiType) {
        this.statiType = statiType;
    }

}
