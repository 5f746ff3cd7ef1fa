/*
 * Adds, after the TCP server's own pipeline, an HTTP codec, an aggregator of up to 65536 bytes, a
 * WebSocket handshake handler on path "/" and the WebSocketHandler, in that order.
 */
package org.selnorel.core.plugin.netty.server;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.selnorel.core.plugin.netty.handler.WebSocketHandler;

/**
 * WebSocket 服务端
 */
public class NettyWebSocketServer extends NettyTcpServer {

    @Override
    public void buildChannelPipeline(ChannelPipeline pipeline) {
        super.buildChannelPipeline(pipeline);
        pipeline.addLast(new HttpServerCodec());
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new WebSocketServerProtocolHandler("/"));
        pipeline.addLast(new WebSocketHandler());
    }
}
