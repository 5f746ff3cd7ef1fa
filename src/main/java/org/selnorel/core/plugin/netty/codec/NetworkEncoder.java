/*
 * Encodes each outgoing NetworkPacket as a length-prefixed frame: a four-byte int holding the body
 * length, then the bytes the packet writes through an IByteBuff wrapping the same output buffer.
 */
package org.selnorel.core.plugin.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.selnorel.core.context.bytebuf.IByteBuff;
import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.server.ServerContext;

public class NetworkEncoder extends MessageToByteEncoder<NetworkPacket> {

    /**
     * encode data to ByteBuf
     *
     * @param ctx
     * @param packet
     * @param out
     * @throws Exception
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, NetworkPacket packet, ByteBuf out) throws Exception {

        // 保存长度的索引
        out.markWriterIndex();
        // Placeholder for the length prefix, overwritten once the body size is known.
        out.writeInt(0);

        // 保存整个包的ByteBuff
        IByteBuff byteBuff = ServerContext.me().getProtocolBufferProvider().create(out);
        packet.toByteBuff(byteBuff);

        // 重新设置包长度
        int length = out.readableBytes();
        int lastWriterIndex = byteBuff.getWriterIndex();
        out.resetWriterIndex();
        // Example: a 10-byte body leaves 14 readable bytes, so 10 is written and the prefix itself
        // is excluded.
        out.writeInt(length - 4);
        // The prefix rewrite left the writer index just after the prefix, so the end of the body
        // is restored.
        byteBuff.setWriterIndex(lastWriterIndex);
    }

}
