/*
 * Handles only process-encode-failed events. It counts a total and a failure on the result of
 * getIngoreExceptionStatistics and calls removeSuccess for the same sequence, then records the
 * exception and per-method exception count on the statistics that carry the exception type.
 */
package com.prinerel.pegasus.console.listener.server;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

public class ProcessEncodeFailedListener extends AbstractServerNotifyListener{

	@Override
	protected void doNotify(Event event, Statistics statistics,long sequence,Throwable ex) {
		if(!event.getType().equals("process-encode-failed")){
			return;
		}
		Statistics ingoreExceptionStatistics = statistics.getIngoreExceptionStatistics();
		StatisticsContext.addTotal(ingoreExceptionStatistics,sequence);
		StatisticsContext.addFailureStatistics(ingoreExceptionStatistics, sequence);
		// The decode-failed and business-failed listeners do not make this call; it runs after the
		// failure is added.
		StatisticsContext.removeSuccess(ingoreExceptionStatistics, sequence);
		
		StatisticsContext.addException(statistics, ex);
		StatisticsContext.addServiceMethodExceptionCount(statistics);
	}

}
