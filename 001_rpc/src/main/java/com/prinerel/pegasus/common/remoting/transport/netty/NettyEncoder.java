/*
 * Turns requests and responses into framed buffers in the layout NettyCodec defines, and passes
 * any other object through unchanged. On an encode failure the subclass is told and an empty
 * buffer goes out instead.
 */
package com.prinerel.pegasus.common.remoting.transport.netty;

import com.prinerel.pegasus.common.remoting.CodecException;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * 请求/响应编码器，编码失败交给子类处理
 */
public abstract class NettyEncoder extends OneToOneEncoder {

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        long sequence;
        byte serialize;
        if (msg instanceof RpcRequest) {
            sequence = ((RpcRequest) msg).getSequence();
            serialize = ((RpcRequest) msg).getSerialize();
        } else if (msg instanceof RpcResponse) {
            sequence = ((RpcResponse) msg).getSequence();
            serialize = ((RpcResponse) msg).getSerialize();
        } else {
            return msg;
        }

        try {
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(256);
            buffer.writeByte(serialize);
            buffer.writeLong(sequence);
            // A zero placeholder, because the body length is known only after serialization.
            buffer.writeInt(0);
            NettyCodec.serialize(serialize, msg, new ChannelBufferOutputStream(buffer));
            // Back-fills the length at index 9; for example, a writer index of 213 after
            // serialization gives a 200-byte body.
            buffer.setInt(9, buffer.writerIndex() - NettyCodec.HEADER_LENGTH);
            return buffer;
        } catch (Exception e) {
            handleEncodeError(channel, sequence, serialize, msg, new CodecException("Encode " + msg + " failed.", e));
            // An empty buffer writes nothing, so a failed message leaves no partial frame on the
            // wire.
            return ChannelBuffers.EMPTY_BUFFER;
        }
    }

    protected abstract void handleEncodeError(Channel channel, long sequence, byte serialize, Object message, Throwable error);
}
