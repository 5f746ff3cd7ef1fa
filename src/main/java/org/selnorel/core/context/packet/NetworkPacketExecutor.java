/*
 * Contract for running a session's packet through a performer whose accept may suspend a Quasar
 * fiber.
 */
package org.selnorel.core.context.packet;

import org.selnorel.core.context.session.Session;

@FunctionalInterface
public interface NetworkPacketExecutor {

    void execute(Session session, NetworkPacket packet, IBiConsumer<Session, NetworkPacket> performer);

}
