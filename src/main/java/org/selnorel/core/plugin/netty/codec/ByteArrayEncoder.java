/*
 * Frames a ready-made byte array with its length as a 4-byte big-endian prefix; for example, 10
 * bytes go out as 14, starting with 00 00 00 0A.
 */
package org.selnorel.core.plugin.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 预序列化好的包：与NetworkEncoder相同，前面写4字节长度(不含自身)
 */
public class ByteArrayEncoder extends MessageToByteEncoder<byte[]> {

    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] packet, ByteBuf out) throws Exception {
        out.writeInt(packet.length);
        out.writeBytes(packet);
    }
}
