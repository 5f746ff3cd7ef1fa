/*
 * Returns true only when the packet's TYPE header equals TYPE_HEARTBEAT; every other packet,
 * whatever its body, yields false.
 */
package org.selnorel.example.game;

import org.selnorel.core.context.packet.NetworkHeader;
import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.packet.NetworkPacketInterceptor;
import org.selnorel.core.context.session.Session;

/**
 * 心跳包只用来保持连接，在这里拦下，不交给模块
 */
public class HeartbeatInterceptor implements NetworkPacketInterceptor {

    @Override
    public boolean handler(Session session, NetworkPacket packet) {
        return packet.getHeader(NetworkHeader.TYPE) == NetworkHeader.TYPE_HEARTBEAT;
    }
}
