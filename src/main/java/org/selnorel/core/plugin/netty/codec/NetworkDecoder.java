/*
 * Splits incoming bytes into length-prefixed frames and parses each frame into a new NetworkPacket
 * through the server context's buffer provider.
 */
package org.selnorel.core.plugin.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.server.ServerContext;

/**
 * 按NetworkEncoder的格式拆包：4字节长度(不含自身)加包内容，读成NetworkPacket
 */
public class NetworkDecoder extends LengthFieldBasedFrameDecoder {

    public NetworkDecoder() {
        // Maximum frame length Integer.MAX_VALUE, a 4-byte length field at offset 0, no
        // adjustment, and 4 bytes stripped, so a 00 00 00 0A prefix followed by 10 bytes yields
        // just those 10 bytes.
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        if (frame == null) {
            // null means a whole frame has not arrived yet; the decoder is called again when more
            // bytes come in.
            return null;
        }
        try {
            return new NetworkPacket().forByteBuff(ServerContext.me().getProtocolBufferProvider().create(frame));
        } finally {
            // The frame is released in finally, after the packet has copied its body out, so it is
            // freed even when parsing throws.
            frame.release();
        }
    }
}
