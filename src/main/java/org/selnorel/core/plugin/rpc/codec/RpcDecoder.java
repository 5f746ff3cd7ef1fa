/*
 * Splits the inbound byte stream into frames using a 4-byte length prefix, then deserializes each
 * frame body with ProtostuffUtil into genericClass.
 */
package org.selnorel.core.plugin.rpc.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.selnorel.core.util.protostuff.ProtostuffUtil;

/**
 * 读取RpcEncoder写出的帧，反序列化为genericClass
 */
public class RpcDecoder extends LengthFieldBasedFrameDecoder {

    private final Class<?> genericClass;

    public RpcDecoder(Class<?> genericClass) {
        // The length field sits at offset 0 and is 4 bytes long, with no adjustment, and all 4
        // prefix bytes are stripped, so super.decode returns only the serialized body.
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
        this.genericClass = genericClass;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        // Null means a whole frame has not arrived yet; the base decoder keeps the bytes and calls
        // again when more data comes.
        if (frame == null) {
            return null;
        }
        try {
            return ProtostuffUtil.deserialize(ByteBufUtil.getBytes(frame), genericClass);
        } finally {
            // getBytes copies the content, so the retained frame can be released straight away,
            // even when deserialization throws.
            frame.release();
        }
    }
}
