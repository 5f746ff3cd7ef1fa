/*
 * Gives a module id and, for each session and packet, returns a packet consumer; disp may suspend
 * a Quasar fiber.
 */
package org.selnorel.core.lang;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.function.Consumer;

import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.session.Session;

public interface IModule {
    int getModuleId();
    Consumer<NetworkPacket> disp(Session session, NetworkPacket networkPacket) throws SuspendExecution, InterruptedException;
}
