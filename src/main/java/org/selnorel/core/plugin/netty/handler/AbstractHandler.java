/*
 * Base inbound handler that ties each channel's lifecycle to a Session keyed by the channel id's
 * long text. A session is created when the channel becomes active, looked up to close the channel
 * on an idle timeout, and closed and removed from SessionManager when the channel goes inactive.
 * Exceptions are only logged.
 */
package org.selnorel.core.plugin.netty.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.selnorel.core.context.session.Session;
import org.selnorel.core.context.session.SessionManager;
import org.selnorel.core.server.ServerContext;

abstract public class AbstractHandler<T> extends SimpleChannelInboundHandler<T> {
    private static final Log log = LogFactory.get(AbstractHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Building the session is delegated to the server context's session factory, given this
        // channel.
        Session session = SessionManager.createSession(ctx.channel().id().asLongText(), key -> {
            return ServerContext.me().getSessionFactory().createSession(ctx.channel());
        });

        log.debug("创建Session={}", session.getId());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {

            // The IdleStateEvent comes from the idle handler NettyTcpServer adds when heartbeat is
            // positive; a channel with no registered session is left open.
            Session session = SessionManager.getSession(ctx.channel().id().asLongText());
            if (session != null) {
                log.warn("超时Session={}", session.getId());
                ctx.channel().close();
            }
        } else {
            // Other events are forwarded to the next handler in the pipeline.
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * Only logs; the channel is not closed here, so its session is released only when the channel
     * later becomes inactive.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Session session = SessionManager.getSession(ctx.channel().id().asLongText());
        if (session != null) {
            log.debug("断开Session={}", session.getId());
            // The session is closed before it is removed; a channel with no session is ignored.
            session.close();
            SessionManager.removeSession(session);
        }
    }
}
