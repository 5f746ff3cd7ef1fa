/*
 * Base TCP server built on Netty's ServerBootstrap. init reads name, port, heartbeat, worker
 * thread count and an epoll flag from a settings map, then builds a bootstrap with a one-thread
 * boss group and a worker group, using epoll transport when requested and available and NIO
 * otherwise. Each accepted channel's pipeline is filled by buildChannelPipeline, which subclasses
 * extend after calling this version. startup binds the port and shutdown stops both event loop
 * groups, so init must run before either.
 */
package org.selnorel.core.plugin.netty.server;

import cn.hutool.core.map.MapUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * TCP 服务端
 **/
abstract public class NettyTcpServer implements NettyServer {

	private static final Log log = LogFactory.get();

	private static final int CPU_MIN_COUNT = 4;
	private static final int CPU_MAX_COUNT = 8;

	/**
	 * Worker thread count used when the settings give none; set by the static block below from the
	 * processor count.
	 */
	public static int DEFAULT_EVENT_LOOP_THREADS;

	protected String name;
	protected int port;
	/**
	 * Idle read timeout in seconds; 0 or less adds no idle handler.
	 */
	protected int heartbeat;
	protected boolean epollActive;
	protected int workthreads;

	protected ServerBootstrap bootstrap = null;
	protected EventLoopGroup bossGroup = null;
	protected EventLoopGroup workGroup = null;

	static {
		// Example: 4 processors give 8 threads, 6 give 10, 16 give 12.
		int count = Runtime.getRuntime().availableProcessors();
		if (count <= CPU_MIN_COUNT) {
			DEFAULT_EVENT_LOOP_THREADS = count * 2;
		} else if (count <= CPU_MAX_COUNT) {
			DEFAULT_EVENT_LOOP_THREADS = count + 4;
		} else {
			DEFAULT_EVENT_LOOP_THREADS = 12;
		}
	}

	@Override
	public void init(Map map) {
		this.name = MapUtil.getStr(map, "name");
		// Unlike the keys below, port is read without a default value.
		this.port = MapUtil.getInt(map, "port");
		this.heartbeat = MapUtil.getInt(map, "heartbeat", 0);
		// Read from the key worknThread; the value 0 selects DEFAULT_EVENT_LOOP_THREADS.
		this.workthreads = MapUtil.getInt(map, "worknThread", 0);
		this.epollActive = MapUtil.getBool(map, "epollActive", false);
		bootstrap = new ServerBootstrap();
        int nThreads = workthreads == 0 ? DEFAULT_EVENT_LOOP_THREADS : workthreads;
		// Enabling the flag on a platform where epoll cannot load falls back to NIO.
		if (epollActive && Epoll.isAvailable()) {
			// One boss thread accepts connections; the worker group handles I/O on accepted
			// channels.
			bossGroup = new EpollEventLoopGroup(1);
			workGroup = new EpollEventLoopGroup(nThreads);
			bootstrap.group(bossGroup, workGroup).channel(EpollServerSocketChannel.class);
		} else {
			bossGroup = new NioEventLoopGroup(1);
			workGroup = new NioEventLoopGroup(nThreads);
			bootstrap.group(bossGroup, workGroup).channel(NioServerSocketChannel.class);
		}
        // SO_REUSEADDR lets the port be rebound while old connections linger in TIME_WAIT.
        bootstrap.option(ChannelOption.SO_REUSEADDR, true);
        bootstrap.option(ChannelOption.SO_BACKLOG, 65535);
        // Disables Nagle's algorithm on accepted connections, so small packets are sent without
        // delay.
        bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
		bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) {
				// Runs for each accepted connection, so the subclass's override decides its
				// handlers.
				buildChannelPipeline(ch.pipeline());
			}
		});
	}



	/**
	 * 构建处理
	 * @param pipeline
	 */
	@Override
	public void buildChannelPipeline(ChannelPipeline pipeline) {
		if (heartbeat > 0) {
			// Fires a reader IdleStateEvent after heartbeat seconds with no inbound data, which
			// AbstractHandler handles by closing a channel that has a session.
			pipeline.addLast("idleStateHandler", new IdleStateHandler(heartbeat, 0, 0, TimeUnit.SECONDS));
		}
	}

	@Override
	public void startup() {
		try {
			// Blocks until the port is bound; a bind failure is thrown on, so the plugin's start
			// fails.
			bootstrap.bind(port).sync();
			log.info("Netty Server Start on {}", port);
		} catch (Exception e) {
			log.error(e);
			// Rethrown unchecked because startup declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void shutdown() {
		try {
			// The boss group is stopped first, so no new connections are accepted while the
			// workers stop.
			bossGroup.shutdownGracefully().sync();
			workGroup.shutdownGracefully().sync();
			log.info("Netty Server Stop Success!");
		} catch (InterruptedException e) {
			// An interrupt is logged and not rethrown, so the plugin's stop still returns true.
			log.error(e);
		}
	}
}
