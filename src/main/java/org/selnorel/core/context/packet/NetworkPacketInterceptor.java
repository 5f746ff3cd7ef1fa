/*
 * Single-method hook that inspects a session's packet and returns a boolean verdict.
 */
package org.selnorel.core.context.packet;

import org.selnorel.core.context.session.Session;

@FunctionalInterface
public interface NetworkPacketInterceptor {

    boolean handler(Session session, NetworkPacket packet);

}
