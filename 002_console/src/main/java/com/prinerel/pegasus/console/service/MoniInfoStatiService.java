/*
 * Declares one query that turns a ConditionBean into a MoniInfoBean of monitoring statistics.
 */
package com.prinerel.pegasus.console.service;

import com.prinerel.pegasus.console.bean.ConditionBean;
import com.prinerel.pegasus.console.bean.MoniInfoBean;

public interface MoniInfoStatiService {

	public MoniInfoBean statistics(ConditionBean conditionBean);
}
