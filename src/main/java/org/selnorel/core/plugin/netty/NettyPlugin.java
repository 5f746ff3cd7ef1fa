/*
 * Reads each entry under plugins.netty in the server configuration except the one keyed default,
 * builds a Netty server for it from its model setting and initialises it with that same map. Only
 * after all entries are initialised are the servers started. stop shuts down each registered
 * server in the same order.
 */
package org.selnorel.core.plugin.netty;

import cn.hutool.core.map.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.plugin.netty.server.NettyServer;
import org.selnorel.core.plugin.netty.server.NettySocketServer;
import org.selnorel.core.plugin.netty.server.NettyWebSocketServer;
import org.selnorel.core.server.ServerConfig;

public class NettyPlugin extends AbstractPlugin {

    static final String TCP = "tcp";
    static final String WEB_SOCKET = "websocket";
    static final String HTTP = "http";
    static final String KCP = "kcp";

    /**
     * Keyed by configuration entry name; LinkedHashMap keeps registration order, so servers start
     * and stop in the order they were put here.
     */
    private Map<String, NettyServer> servers = new LinkedHashMap<>();

    @Override
    public boolean start() {
        Map<String, Map> nettys = ServerConfig.me().deepGet("plugins.netty");
        for (Map.Entry<String, Map> e : nettys.entrySet()) {
            // The default entry is never turned into a server.
            if ("default".equals(e.getKey())) {
                continue;
            }
            NettyServer nettyServer = createNettyServer(e.getValue());
            nettyServer.init(e.getValue());
            servers.put(e.getKey(), nettyServer);
        }
        // Starting is a second pass, so every server is created and initialised before any port is
        // bound; a startup failure thrown by one server ends the loop and later servers are not
        // started.
        for (NettyServer server : servers.values()) {
            server.startup();
        }
        return true;
    }

    private NettyServer createNettyServer(Map netty) {
        // Model tcp yields NettySocketServer, websocket yields NettyWebSocketServer, and any other
        // value yields null.
        String model = MapUtil.getStr(netty, "model");
        switch (model) {
            case TCP:
                return new NettySocketServer();
            case WEB_SOCKET:
                return new NettyWebSocketServer();
            case HTTP:
                return null;
            case KCP:
                return null;
            default:
                return null;
        }
    }


    @Override
    public boolean stop() {
        for (NettyServer server : servers.values()) {
            server.shutdown();
        }
        return true;
    }
}
