/*
 * Runs each packet's performer directly on the calling thread, with no hand-off to another thread
 * or queue.
 */
package org.selnorel.example.game;

import co.paralleluniverse.fibers.SuspendExecution;

import org.selnorel.core.context.packet.IBiConsumer;
import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.packet.NetworkPacketExecutor;
import org.selnorel.core.context.session.Session;

/**
 * 在收包的Netty线程上直接执行
 */
public class GameExecutor implements NetworkPacketExecutor {

    @Override
    public void execute(Session session, NetworkPacket packet, IBiConsumer<Session, NetworkPacket> performer) {
        try {
            performer.accept(session, packet);
        } catch (SuspendExecution | InterruptedException e) {
            // execute declares no checked exceptions, so the performer's SuspendExecution and
            // InterruptedException are rethrown wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
