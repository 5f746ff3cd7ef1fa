/*
 * Runs a Netty RPC server and publishes its annotated services to a ZooKeeper registry. The
 * constructor reads the plugins.rpc config and prepares the server bootstrap and pipeline without
 * binding. start creates the ZooKeeper registry, discovery and client proxy, binds to the
 * configured "ip:port", and then registers every @RpcService class under this address. It also
 * subscribes to ZooKeeperPlugin state changes, so a reconnect reruns registration. stop closes
 * every RpcClient held in the static RpcProxy.clients map and then shuts down both event loop
 * groups. start depends on ZooKeeperPlugin already being available from ServerPlugins.
 */
package org.selnorel.core.plugin.rpc;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;
import java.util.Set;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.plugin.rpc.client.RpcClient;
import org.selnorel.core.plugin.rpc.client.RpcProxy;
import org.selnorel.core.plugin.rpc.codec.RpcDecoder;
import org.selnorel.core.plugin.rpc.codec.RpcEncoder;
import org.selnorel.core.plugin.rpc.pojo.RpcRequest;
import org.selnorel.core.plugin.rpc.pojo.RpcResponse;
import org.selnorel.core.plugin.rpc.registry.ServiceDiscovery;
import org.selnorel.core.plugin.rpc.registry.ServiceRegistry;
import org.selnorel.core.plugin.rpc.registry.zookeeper.ZooKeeperServiceDiscovery;
import org.selnorel.core.plugin.rpc.registry.zookeeper.ZooKeeperServiceRegistry;
import org.selnorel.core.plugin.rpc.server.RpcServerHandler;
import org.selnorel.core.plugin.rpc.server.RpcService;
import org.selnorel.core.plugin.zookeeper.StateListener;
import org.selnorel.core.plugin.zookeeper.ZooKeeperPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;

public class RpcPlugin extends AbstractPlugin implements StateListener {

    private static final Log log = LogFactory.get();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;

    private String serviceAddress;
    private String scanPackage;
    private RpcProxy rpcProxy;

    private ServiceRegistry serviceRegistry;
    private ServiceDiscovery serviceDiscovery;
    private String serviceSuffix;

    public RpcPlugin() {
        Map config = ServerConfig.me().deepGet("plugins.rpc");
        serviceAddress = MapUtil.getStr(config, "server.address");
        scanPackage = MapUtil.getStr(config, "service.scanPackage");
        // With no scan package configured, services are searched for under the application's root
        // package.
        if (StrUtil.isEmpty(scanPackage)) {
            scanPackage = ServerContext.me().rootPackage();
        }
        serviceSuffix = MapUtil.getStr(config, "suffix");
        // The boss group accepts connections and the worker group handles I/O on the accepted
        // channels.
        this.bossGroup = new NioEventLoopGroup();
        this.workerGroup = new NioEventLoopGroup();

        this.bootstrap = new ServerBootstrap();
        this.bootstrap.group(bossGroup, workerGroup);
        this.bootstrap.channel(NioServerSocketChannel.class);
        this.bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // Inbound bytes are decoded into RpcRequest before RpcServerHandler sees them, and
                // the RpcResponse objects the handler writes go out through RpcEncoder.
                ChannelPipeline pipeline = channel.pipeline();
                pipeline.addLast(new RpcDecoder(RpcRequest.class));
                pipeline.addLast(new RpcEncoder(RpcResponse.class));
                pipeline.addLast(new RpcServerHandler());
            }
        });
        // The backlog applies to the listening socket, while keep-alive applies to each accepted
        // child channel.
        this.bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        this.bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
    }

    public RpcProxy getRpcProxy() {
        return rpcProxy;
    }

    @Override
    public boolean start() {
        serviceRegistry = new ZooKeeperServiceRegistry();
        serviceDiscovery = new ZooKeeperServiceDiscovery();
        rpcProxy = new RpcProxy(serviceDiscovery);
        String[] addressArray = StrUtil.split(serviceAddress, ":");
        String ip = addressArray[0];
        int port = Integer.parseInt(addressArray[1]);

        try {
            // A bind failure fails the start, before any service is registered under this
            // address.
            this.bootstrap.bind(ip, port).sync();
            log.info("RPC Server Start on {}", port);
        } catch (Exception e) {
            log.error(e);
            return false;
        }
        if (serviceRegistry != null) {
            register(serviceRegistry, serviceSuffix);
            // Registers this plugin for ZooKeeper state callbacks, which drive stateChanged.
            ServerPlugins.me().getPlugin(ZooKeeperPlugin.class).addStateListener(this);
        }

        return true;
    }

    @Override
    public boolean stop() {
        try {
            // The client map is static, so this stops clients created by any RpcProxy, not only
            // this plugin's.
            for (Map.Entry<String, RpcClient> e : RpcProxy.clients.entrySet()) {
                e.getValue().stop();
            }
            // Each shutdown is awaited. An interrupt is only logged, and stop still reports true.
            bossGroup.shutdownGracefully().sync();
            workerGroup.shutdownGracefully().sync();
            log.info("RPC Server Stop Success!");
        } catch (InterruptedException e) {
            log.error(e);
        }
        return true;
    }

    private void register(ServiceRegistry serviceRegistry, String serviceVersion) {
        // Only concrete classes are kept; interfaces, abstract classes and similar types are
        // skipped.
        Set<Class<?>> clazzs = ClassUtil.scanPackageByAnnotation(scanPackage, RpcService.class);
        for (Class<?> clazz : clazzs) {
            if (!ClassUtil.isNormalClass(clazz)) {
                continue;
            }
            RpcService rpcService = AnnotationUtil.getAnnotation(clazz, RpcService.class);
            // The registered name is the annotation's target class name plus an optional
            // "-suffix". For example, a.B with suffix v1 becomes "a.B-v1", which clients must use
            // to look it up.
            String serviceName = rpcService.value().getName();
            if (StrUtil.isNotEmpty(serviceVersion)) {
                serviceName += "-" + serviceVersion;
            }
            serviceRegistry.register(serviceName, serviceAddress);
        }

    }

    /**
     * zookeeper状态监听
     */
    @Override public void stateChanged(int stat) {
        // Only RECONNECTED triggers work: registration is written again once the ZooKeeper session
        // is back.
        if (stat == StateListener.RECONNECTED) {
            register(serviceRegistry, serviceSuffix);
        }
    }
}
