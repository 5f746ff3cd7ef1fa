/*
 * Thread named "shutdown" whose run calls stop on the ServerBootstrap it was given, suitable for
 * Runtime.addShutdownHook.
 */
package org.selnorel.core.server;

import org.selnorel.core.server.bootstrap.ServerBootstrap;

/**
 *
 * 关闭服务钩子
 */
public class ShutdownHook extends Thread {

    private final ServerBootstrap serverStartup;

    public ShutdownHook(ServerBootstrap startup) {
        super("shutdown");
        this.serverStartup = startup;
    }

    /**
     * 停止服务
     */
    @Override
    public void run() {
        serverStartup.stop();
    }


}
