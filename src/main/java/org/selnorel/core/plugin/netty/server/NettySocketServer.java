/*
 * TCP server whose per-connection pipeline holds the packet decoder, the length-prefixed
 * NetworkEncoder, a byte-array encoder and SocketHandler.
 */
package org.selnorel.core.plugin.netty.server;

import io.netty.channel.ChannelPipeline;

import org.selnorel.core.plugin.netty.codec.ByteArrayEncoder;
import org.selnorel.core.plugin.netty.codec.NetworkDecoder;
import org.selnorel.core.plugin.netty.codec.NetworkEncoder;
import org.selnorel.core.plugin.netty.handler.SocketHandler;

public class NettySocketServer extends NettyTcpServer {

    @Override
    public void buildChannelPipeline(ChannelPipeline pipeline) {
        // Keeps the parent's optional idle handler first, so heartbeat timeouts sit ahead of
        // decoding.
        super.buildChannelPipeline(pipeline);
        pipeline.addLast(new NetworkDecoder());
        pipeline.addLast(new NetworkEncoder());
        pipeline.addLast(new ByteArrayEncoder());
        pipeline.addLast(new SocketHandler());
    }
}
