/*
 * Counts one-way calls sent successfully. On oneway-succeed it adds only to total and success;
 * unlike the sync, future and callback success listeners, it records no elapsed time.
 */
package com.prinerel.pegasus.console.listener.client;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

public class OnewaySucceedListener extends AbstractClientNotifyListener {
    @Override
    public void doNotify(Event event, Statistics statistics, RpcRequest request, Throwable ex) {
        if (!event.getType().equals("oneway-succeed")) {
            return;
        }
        Statistics ingoreExceptionStatistics = statistics.getIngoreExceptionStatistics();
        StatisticsContext.addTotal(ingoreExceptionStatistics);
        StatisticsContext.addSuccess(ingoreExceptionStatistics);
    }
}
