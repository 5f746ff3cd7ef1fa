/*
 * Starts the example game server: main passes a new GameBootstrap and the command-line arguments
 * to Artifact.run, and the bootstrap supplies a GameMirror for configuration and plugin setup.
 */
package org.selnorel.example.game;

import org.selnorel.core.Artifact;
import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.ServerMirror;

/**
 * 示例游戏服入口：java ... org.selnorel.example.game.GameBootstrap serverId=1 rootPackage=org.selnorel.example.game
 */
public class GameBootstrap extends DefaultServerBootstrap {

    @Override
    public ServerMirror getServerMirror() {
        return new GameMirror();
    }

    public static void main(String[] args) {
        Artifact.run(new GameBootstrap(), args);
    }
}
