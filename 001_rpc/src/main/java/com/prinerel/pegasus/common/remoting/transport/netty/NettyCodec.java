/*
 * Shared by the Netty encoder and decoder: it sets the 13-byte header length and turns message
 * bodies into bytes and back, using Hessian 2 for code 2 and Java serialization for code 3. Any
 * other code raises an IOException, which the encoder and decoder wrap as a CodecException.
 */
package com.prinerel.pegasus.common.remoting.transport.netty;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 二进制帧: 序列化方式(1字节) + 序号(8字节) + 消息体长度(4字节) + 消息体(2-hessian, 3-java)
 */
final class NettyCodec {

    /**
     * 1 serialization byte plus 8 sequence bytes plus 4 body-length bytes.
     */
    static final int HEADER_LENGTH = 13;

    /**
     * One factory is reused by every Hessian stream, so its serializer lookups are shared across
     * messages.
     */
    private static final SerializerFactory SERIALIZER_FACTORY = new SerializerFactory();

    private NettyCodec() {
    }

    static void serialize(byte serialize, Object message, OutputStream out) throws IOException {
        if (serialize == 2) {
            Hessian2Output output = new Hessian2Output(out);
            output.setSerializerFactory(SERIALIZER_FACTORY);
            output.writeObject(message);
            // flush pushes Hessian's buffered output into the stream before the encoder measures
            // the body length.
            output.flush();
        } else if (serialize == 3) {
            ObjectOutputStream output = new ObjectOutputStream(out);
            output.writeObject(message);
            output.flush();
        } else {
            throw new IOException("Unsupported serialize[" + serialize + "].");
        }
    }

    static Object deserialize(byte serialize, InputStream in) throws IOException, ClassNotFoundException {
        if (serialize == 2) {
            Hessian2Input input = new Hessian2Input(in);
            input.setSerializerFactory(SERIALIZER_FACTORY);
            return input.readObject();
        } else if (serialize == 3) {
            return new ObjectInputStream(in).readObject();
        } else {
            throw new IOException("Unsupported serialize[" + serialize + "].");
        }
    }
}
