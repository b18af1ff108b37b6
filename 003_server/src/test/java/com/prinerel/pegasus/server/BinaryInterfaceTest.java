package com.prinerel.pegasus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prinerel.pegasus.common.remoting.CodecException;
import com.prinerel.pegasus.common.remoting.RpcRequest;
import com.prinerel.pegasus.common.remoting.RpcResponse;
import com.prinerel.pegasus.common.remoting.exchange.DefaultRequest;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyDecoder;
import com.prinerel.pegasus.common.remoting.transport.netty.NettyEncoder;
import com.prinerel.pegasus.common.util.RpcUtil;
import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BinaryInterfaceTest {

    private static ServiceRegistry registry;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServers.freePort();
        registry = TestServers.start("binary", port, TestServers.freePort(), null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        registry.destroy();
    }

    static RpcRequest request(String method, Class<?>[] types, Object[] args, byte serialize, byte messageType, int timeout) {
        RpcRequest request = new DefaultRequest(TestServers.SERVICE, method, types, args, serialize, messageType, timeout);
        request.setSequence(System.nanoTime());
        request.setCallType(1);
        request.setCreateMillisTime(System.currentTimeMillis());
        return request;
    }

    static RpcResponse call(int port, RpcRequest request) throws Exception {
        EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new NettyEncoder() {
            protected void handleEncodeError(Channel channel, long sequence, byte serialize, Object message, Throwable error) {
                throw new AssertionError(error);
            }
        });
        encoder.offer(request);
        ChannelBuffer frame = encoder.poll();
        byte[] bytes = new byte[frame.readableBytes()];
        frame.readBytes(bytes);
        RpcResponse response = call(port, bytes);
        assertEquals(request.getSequence(), response.getSequence());
        return response;
    }

    static RpcResponse call(int port, byte[] bytes) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(bytes);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[13];
            in.readFully(header);
            byte[] body = new byte[ByteBuffer.wrap(header, 9, 4).getInt()];
            in.readFully(body);
            DecoderEmbedder<RpcResponse> decoder = new DecoderEmbedder<RpcResponse>(new NettyDecoder() {
                protected void handleDecodeError(Channel channel, long sequence, byte serialize, Throwable error) {
                    throw new AssertionError(error);
                }
            });
            decoder.offer(ChannelBuffers.wrappedBuffer(header, body));
            return decoder.poll();
        }
    }

    @Test
    public void serviceCallReturnsResultWithHessianAndJava() throws Exception {
        for (byte serialize : new byte[]{2, 3}) {
            RpcResponse response = call(port, request("add", new Class<?>[]{int.class, int.class}, new Object[]{2, 3}, serialize, (byte) 2, 5000));
            assertEquals(2, response.getMessageType());
            assertEquals(5, response.getReturn());
        }
    }

    @Test
    public void serviceExceptionComesBackAsType3() throws Exception {
        RpcResponse response = call(port, request("fail", new Class<?>[]{String.class}, new Object[]{"boom"}, (byte) 2, (byte) 2, 5000));
        assertEquals(3, response.getMessageType());
        assertTrue(response.getError() instanceof IllegalStateException);
        assertEquals("boom", response.getError().getMessage());
    }

    @Test
    public void unknownMethodIsAFailure() throws Exception {
        RpcResponse response = call(port, request("nothing", new Class<?>[0], new Object[0], (byte) 3, (byte) 2, 5000));
        assertEquals(4, response.getMessageType());
        assertNotNull(response.getError());
    }

    @Test
    public void undecodableRequestIsAFailureAndCounted() throws Exception {
        ByteBuffer frame = ByteBuffer.allocate(16).put((byte) 3).putLong(77L).putInt(3).put(new byte[]{'x', 'y', 'z'});
        RpcResponse response = call(port, frame.array());
        assertEquals(77L, response.getSequence());
        assertEquals(4, response.getMessageType());
        assertTrue(response.getError() instanceof CodecException);
        assertNotNull(EventRecorder.await("process-decode-failed", 2000));
    }

    @Test
    public void heartbeatIsAnswered() throws Exception {
        RpcResponse response = call(port, request("heartbeat", null, null, (byte) 2, (byte) 1, 5000));
        assertEquals(1, response.getMessageType());
    }

    @Test
    public void echoAnswersItsArgumentKeepingItsType() throws Exception {
        RpcResponse response = call(port, request("$echo", new Class<?>[]{short.class}, new Object[]{RpcUtil.normalize((short) 7)}, (byte) 2, (byte) 2, 5000));
        assertEquals(2, response.getMessageType());
        assertEquals((short) 7, RpcUtil.denormalize(response.getReturn()));
    }
}
