/*
 * Declares graph-data queries that take a ConditionGraphBaseBean and return lists of GraphInfoBean
 * grouped under string keys, plus a lookup of host IPs for a given statistics date on either the
 * client or the server side.
 */
package com.prinerel.pegasus.console.service;

import com.prinerel.pegasus.console.bean.ConditionGraphBaseBean;
import com.prinerel.pegasus.console.bean.GraphInfoBean;

import java.util.List;
import java.util.Map;

public interface MoniInfoGraphService {

	public Map<String, List<GraphInfoBean>> statiBase(ConditionGraphBaseBean conditionGraphBaseBean);
	
	public Map<String, List<GraphInfoBean>> statiTps(ConditionGraphBaseBean conditionGraphBaseBean);
	
	public Map<String, List<GraphInfoBean>> statiRt(ConditionGraphBaseBean conditionGraphBaseBean);
	
	public List<String> getAllHostIP(String statiDate, boolean isClient);
}
