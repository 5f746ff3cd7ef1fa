/*
 * Creates NettyByteBuf instances: allocate starts from a new Unpooled heap buffer, and wrap
 * presents a byte array as a buffer without copying it.
 */
package org.selnorel.core.context.bytebuf;

import io.netty.buffer.Unpooled;

public class NettyByteBuffFactory implements IByteBuffFactory {

    public NettyByteBuffFactory() {
    }

    @Override
    public IByteBuff allocate() {
        return new NettyByteBuf(Unpooled.buffer());
    }

    @Override
    public IByteBuff wrap(byte[] data) {
        return new NettyByteBuf(Unpooled.wrappedBuffer(data));
    }
}
