/*
 * Splits the byte stream into frames and deserializes each body. Returning null tells FrameDecoder
 * to wait for more bytes, and decode failures go to the subclass.
 */
package com.prinerel.pegasus.common.remoting.transport.netty;

import com.prinerel.pegasus.common.remoting.CodecException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * 请求/响应解码器，解码失败交给子类处理
 */
public abstract class NettyDecoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        if (buffer.readableBytes() < NettyCodec.HEADER_LENGTH) {
            return null;
        }
        // Peeks at the length at offset 9 without moving the reader index, so nothing is consumed
        // until the whole frame is present; for example, a 100-byte body needs 113 readable bytes.
        int bodyLength = buffer.getInt(buffer.readerIndex() + 9);
        if (buffer.readableBytes() < NettyCodec.HEADER_LENGTH + bodyLength) {
            return null;
        }

        byte serialize = buffer.readByte();
        long sequence = buffer.readLong();
        buffer.skipBytes(4);
        ChannelBuffer body = buffer.readSlice(bodyLength);
        try {
            return NettyCodec.deserialize(serialize, new ChannelBufferInputStream(body));
        } catch (Exception e) {
            // The whole frame has already been consumed here, so the stream stays aligned and the
            // next frame decodes normally.
            handleDecodeError(channel, sequence, serialize, new CodecException("Decode message[seq: " + sequence + "] failed.", e));
            return null;
        }
    }

    protected abstract void handleDecodeError(Channel channel, long sequence, byte serialize, Throwable error);
}
