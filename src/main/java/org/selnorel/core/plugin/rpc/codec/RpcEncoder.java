/*
 * Writes each outbound object of genericClass as a 4-byte big-endian length followed by its
 * Protostuff bytes, the same format that RpcDecoder reads.
 */
package org.selnorel.core.plugin.rpc.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.selnorel.core.util.protostuff.ProtostuffUtil;

/**
 * 4字节长度加Protostuff序列化的对象
 */
public class RpcEncoder extends MessageToByteEncoder<Object> {

    private final Class<?> genericClass;

    public RpcEncoder(Class<?> genericClass) {
        this.genericClass = genericClass;
    }

    @Override
    public boolean acceptOutboundMessage(Object msg) {
        // Messages of any other type are not encoded here and pass on to the next outbound handler
        // unchanged.
        return genericClass.isInstance(msg);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        byte[] data = ProtostuffUtil.serialize(msg);
        // The prefix counts only the body bytes, matching the zero length adjustment in
        // RpcDecoder.
        out.writeInt(data.length);
        out.writeBytes(data);
    }
}
