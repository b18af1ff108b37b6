/*
 * Counts failed synchronous responses. On sync-fail-response it adds to total and failures on the
 * statistics from getIngoreExceptionStatistics. It records the exception on the full statistics
 * and keeps a separate count for NetTimeoutException causes.
 */
package com.prinerel.pegasus.console.listener.client;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.rpc.exception.NetTimeoutException;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

public class SyncFailListener extends AbstractClientNotifyListener {

    @Override
    public void doNotify(Event event, Statistics statistics, RpcRequest request, Throwable ex) {
        if (!event.getType().equals("sync-fail-response")) {
            return;
        }
        Statistics ingoreExceptionStatistics = statistics.getIngoreExceptionStatistics();
        StatisticsContext.addTotal(ingoreExceptionStatistics);
        StatisticsContext.addFailureStatistics(ingoreExceptionStatistics);
        // When the event carries no exception, only the total and failure counts change.
        if (ex != null) {
            StatisticsContext.addException(statistics, ex);
            StatisticsContext.addServiceMethodExceptionCount(statistics);
            if (ex instanceof NetTimeoutException) {
                StatisticsContext.addNetTimeoutExceptionCount(ingoreExceptionStatistics);
            }
        }
    }
}
