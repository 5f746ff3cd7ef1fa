/*
 * Module 1, registered as an IoC service: disp reads the name from the request body at once and
 * returns an action that replaces the packet body with the greeting and sends it on the same
 * session.
 */
package org.selnorel.example.game;

import java.util.function.Consumer;

import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.session.Session;
import org.selnorel.core.lang.IModule;
import org.selnorel.core.plugin.ioc.Service;

/**
 * 模块1：包体是一个名字，回复 "hello, 名字"
 */
@Service
public class GameModule implements IModule {

    public static final int ID = 1;

    @Override
    public int getModuleId() {
        return ID;
    }

    @Override
    public Consumer<NetworkPacket> disp(Session session, NetworkPacket networkPacket) {
        // Read here, before the returned consumer clears the body; reading inside the lambda would
        // find the buffer already cleared.
        String name = networkPacket.getBody().readString();
        return packet -> {
            // Only the body is cleared; the headers of the packet handed to the consumer stay as
            // they are.
            packet.getBody().clear();
            packet.getBody().writeString("hello, " + name);
            session.send(packet);
        };
    }
}
