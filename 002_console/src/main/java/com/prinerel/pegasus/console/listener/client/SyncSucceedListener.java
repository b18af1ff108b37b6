/*
 * Records successful synchronous responses. On sync-succeed-response it adds to total and success
 * on the statistics from getIngoreExceptionStatistics and passes the measured latency to
 * doWithElapsed.
 */
package com.prinerel.pegasus.console.listener.client;

import com.prinerel.pegasus.common.event.Event;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.console.listener.Statistics;
import com.prinerel.pegasus.console.listener.StatisticsContext;

import org.apache.commons.lang.math.NumberUtils;

public class SyncSucceedListener extends AbstractClientNotifyListener {

    @Override
    public void doNotify(Event event, Statistics statistics, RpcRequest request, Throwable ex) {
        if (!event.getType().equals("sync-succeed-response")) {
            return;
        }
        Object reqSendTime = event.getProperty("req-send-time");
        Object respReceiveTime = event.getProperty("resp-receive-time");
        // Unlike the future and callback listeners, latency here spans req-send-time to
        // resp-receive-time, and a missing or unparseable value becomes 0. For example, sent 5000
        // and received 5120 gives 120, a missing send time gives 5120, and a missing receive time
        // gives -5000, which is clamped to 0.
        long startTime = NumberUtils.toLong(reqSendTime == null ? "0" : reqSendTime.toString(), 0);
        long endTime = NumberUtils.toLong(respReceiveTime == null ? "0" : respReceiveTime.toString(), 0);
        long elapsed = endTime - startTime;
        if (elapsed < 0) elapsed = 0;

        Statistics ingoreExceptionStatistics = statistics.getIngoreExceptionStatistics();
        StatisticsContext.addTotal(ingoreExceptionStatistics);
        StatisticsContext.addSuccess(ingoreExceptionStatistics);
        StatisticsContext.doWithElapsed(ingoreExceptionStatistics, elapsed);
    }
}
