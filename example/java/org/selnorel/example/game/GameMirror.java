/*
 * Extends the default mirror in two steps: config merges game.yml over the base configuration, and
 * plugin adds a dispatcher and a Netty plugin after the base plugins, with explicit start and stop
 * indexes. The base IoC plugin's stop index is also set here.
 */
package org.selnorel.example.game;

import cn.hutool.core.io.resource.ResourceUtil;

import java.util.Map;

import org.selnorel.core.plugin.dispatcher.DispatcherPlugin;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.plugin.netty.NettyPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.yaml.snakeyaml.Yaml;

/**
 * default.yml 之后合并 game.yml；IoC 之后加载分发器和 Netty
 * 启动顺序 IoC、分发器、Netty；停止顺序反过来，先关端口
 */
public class GameMirror extends DefaultServerMirror {

    @Override
    public void config(ServerConfig config) {
        super.config(config);
        // Merging after super.config lets keys in game.yml override the same keys from the base
        // configuration.
        config.merge(new Yaml().loadAs(ResourceUtil.getStream("game.yml"), Map.class));
    }

    @Override
    public ServerPlugins plugin(ServerPlugins plugins) {
        // The IoC plugin is loaded by super.plugin, so it can only be looked up and adjusted after
        // that call; its stop index 2 is the highest of the three.
        super.plugin(plugins).getPlugin(IocPlugin.class).setStopIndex(2);
        plugins.load(new DispatcherPlugin().setStartIndex(1).setStopIndex(1));
        plugins.load(new NettyPlugin().setStartIndex(2).setStopIndex(0));
        return plugins;
    }
}
