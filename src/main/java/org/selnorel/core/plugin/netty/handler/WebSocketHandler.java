package org.selnorel.core.plugin.netty.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

public class WebSocketHandler extends AbstractHandler<WebSocketFrame> {

    private static final Log log = LogFactory.get(WebSocketHandler.class);

    /**
     * Is called for each message of type {@link WebSocketFrame}.
     *
     * @param ctx the {@link ChannelHandlerContext} which this handler belongs to
     * @param wsf the message to handle
     * @throws Exception is thrown if an error occurred
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame wsf) throws Exception {
        // Frames are only logged, not turned into packets or given to a session.
        System.out.println("接收数据");
        // SimpleChannelInboundHandler releases the frame after this method returns.
        log.info(new String(ByteBufUtil.getBytes(wsf.content())));
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The handshake event is consumed here; every other event goes to the idle-timeout
        // handling in the parent.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            log.info("WebSocket链接成功....");
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

}
