/*
 * Lifecycle contract for a configurable server: init from a settings map, per-channel pipeline
 * setup, then startup and shutdown.
 */
package org.selnorel.core.plugin.netty.server;

import io.netty.channel.ChannelPipeline;

import java.util.Map;

public interface NettyServer {

    public void init(Map map);

    public void buildChannelPipeline(ChannelPipeline pipeline);

    public void startup();

    public void shutdown();

}
