package org.selnorel.core.plugin.netty.handler;

import io.netty.channel.ChannelHandlerContext;

import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.session.Session;
import org.selnorel.core.context.session.SessionManager;

public class SocketHandler extends AbstractHandler<NetworkPacket> {

    /**
     * Is called for each message of type {@link NetworkPacket}.
     *
     * @param ctx the {@link ChannelHandlerContext} which this handler belongs to
     * @param packet the message to handle
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, NetworkPacket packet) {
        // Assumes channelActive already created the session; a missing one throws
        // NullPointerException here.
        Session session = SessionManager.getSession(ctx.channel().id().asLongText());
        session.receive(packet);
    }
}
