/*
 * Server-side invocation context that also exposes the channel used to write responses.
 */
package com.prinerel.pegasus.server.rpc;

import com.prinerel.pegasus.common.rpc.InvocationContext;
import com.prinerel.pegasus.server.remoting.Channel;

public interface InvocationProcessContext extends InvocationContext {

    Channel getChannel();

}
