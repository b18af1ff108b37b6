/*
 * Handles only business-succeed events. It counts the call as a total and a success and records
 * its elapsed time, all on the result of getIngoreExceptionStatistics, so no exception type splits
 * the figures.
 */
package com.prinerel.pegasus.console.listener.server;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

import org.apache.commons.lang.math.NumberUtils;

public class BusinessSucceedListener extends AbstractServerNotifyListener {

	@Override
	protected void doNotify(Event event, Statistics statistics,long sequence,Throwable ex) {
		if(!event.getType().equals("business-succeed")){
			return;
		}
		Object reqReceiveTime = event.getProperty("req-receive-time");
		Object reqHandledTime = event.getProperty("req-handled-time");
		// A missing or non-numeric time becomes 0, so with no receive time and a handled time of
		// 1500, elapsed is 1500.
		long startTime = NumberUtils.toLong(reqReceiveTime == null?"0":(reqReceiveTime.toString()),0L);
		long endTime = NumberUtils.toLong(reqHandledTime == null?"0":reqHandledTime.toString(),0L);
		long elapsed = endTime - startTime;
		// A handled time earlier than the receive time is clamped, e.g. 900 - 1000 = -100 becomes
		// 0.
		if(elapsed < 0){
			elapsed = 0;
		}
		
		Statistics ingoreExceptionStatistics = statistics.getIngoreExceptionStatistics();
		StatisticsContext.addTotal(ingoreExceptionStatistics,sequence);
		StatisticsContext.addSuccess(ingoreExceptionStatistics, sequence, elapsed);
		StatisticsContext.doWithElapsed(ingoreExceptionStatistics, elapsed);
	}

}
