/*
 * Lifecycle contract: start with arguments, stop, and hooks around both phases.
 */
package org.selnorel.core.server.bootstrap;

import org.selnorel.core.server.mirror.ServerMirror;

public interface ServerBootstrap {

    ServerMirror getServerMirror();

    void start(String[] args);

    void stop();

    void beforeStart();

    void afterStart();

    void beforeStop();

    void afterStop();
}
