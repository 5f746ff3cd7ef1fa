/*
 * Holds one TCP connection and one single-thread event loop for each client. send registers a
 * future under the request id before it writes, then blocks until the inbound handler completes
 * that future with the matching response, and channelInactive fails every pending future when the
 * connection drops. The futures map is the state shared between calling threads and the event
 * loop.
 */
package org.selnorel.core.plugin.rpc.client;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.selnorel.core.plugin.rpc.codec.RpcDecoder;
import org.selnorel.core.plugin.rpc.codec.RpcEncoder;
import org.selnorel.core.plugin.rpc.pojo.RpcRequest;
import org.selnorel.core.plugin.rpc.pojo.RpcResponse;

/**
 * 连接一个RPC服务地址(ip:port)，发送请求并等待对应的响应
 */
public class RpcClient {

    private static final Log log = LogFactory.get();

    /**
     * One event loop thread owned by this client; stop and a failed connect shut it down.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    /**
     * Pending calls keyed by request id; an entry is removed when its response arrives or when the
     * channel goes inactive.
     */
    private final Map<String, CompletableFuture<RpcResponse>> futures = new ConcurrentHashMap<>();

    private final Channel channel;

    public RpcClient(String address) throws InterruptedException {
        String[] addressArray = StrUtil.split(address, ":");
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                channel.pipeline().addLast(new RpcEncoder(RpcRequest.class));
                channel.pipeline().addLast(new RpcDecoder(RpcResponse.class));
                channel.pipeline().addLast(new SimpleChannelInboundHandler<RpcResponse>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, RpcResponse response) {
                        // The future is removed as it is completed, so a second response with the
                        // same id finds nothing and is dropped.
                        CompletableFuture<RpcResponse> future = futures.remove(response.getRequestId());
                        if (future != null) {
                            future.complete(response);
                        }
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) {
                        // 连接断开，等待中的请求全部失败
                        futures.values().forEach(f -> f.completeExceptionally(new RuntimeException("rpc connection closed: " + address)));
                        futures.clear();
                    }
                });
            }
        });
        try {
            channel = bootstrap.connect(addressArray[0], Integer.parseInt(addressArray[1])).sync().channel();
        } catch (InterruptedException | RuntimeException e) {
            group.shutdownGracefully();
            throw e;
        }
    }

    public boolean isActive() {
        return channel.isActive();
    }

    public RpcResponse send(RpcRequest request) throws Exception {
        CompletableFuture<RpcResponse> future = new CompletableFuture<>();
        // The future is registered before the write, so a fast response always finds its entry.
        futures.put(request.getRequestId(), future);
        channel.writeAndFlush(request);
        // get() has no timeout: it returns the response, or throws ExecutionException when
        // channelInactive fails the future.
        return future.get();
    }

    public void stop() {
        try {
            // The channel is closed first, which fires channelInactive and fails pending calls,
            // and then the event loop is shut down.
            channel.close().sync();
            group.shutdownGracefully().sync();
        } catch (InterruptedException e) {
            // An interrupt during shutdown is only logged, and stop then returns normally.
            log.error(e);
        }
    }
}
