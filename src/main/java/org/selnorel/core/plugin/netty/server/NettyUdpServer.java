/*
 * Implements the NettyServer contract with empty bodies: init, pipeline building, startup and
 * shutdown return without any effect.
 */
package org.selnorel.core.plugin.netty.server;

import io.netty.channel.ChannelPipeline;

import java.util.Map;

public class NettyUdpServer implements NettyServer {
    @Override
    public void init(Map map) {

    }

    @Override
    public void buildChannelPipeline(ChannelPipeline pipeline) {

    }

    @Override
    public void startup() {

    }

    @Override
    public void shutdown() {

    }
}
