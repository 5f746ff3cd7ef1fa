/*
 * Bootstrap for the storage example: before start it turns on second-level matching for cron, and
 * its mirror merges storage.yml over the base configuration. The plugins arrive as suppliers, are
 * created only when the mirror's plugin method runs, and are loaded in argument order after the
 * base plugins.
 */
package org.selnorel.example.storage;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.cron.CronUtil;

import java.util.Map;
import java.util.function.Supplier;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.selnorel.core.server.mirror.ServerMirror;
import org.yaml.snakeyaml.Yaml;

/**
 * 存储示例的游戏服：配置合并 storage.yml，IocPlugin 之后依次加载给定的插件
 */
public class StorageBootstrap extends DefaultServerBootstrap {
    /**
     * Suppliers instead of instances, so a new plugin object is built each time plugin() runs.
     */
    private final Supplier<AbstractPlugin>[] plugins;

    @SafeVarargs
    public StorageBootstrap(Supplier<AbstractPlugin>... plugins) {
        this.plugins = plugins;
    }

    @Override
    public void beforeStart() {
        // storage.yml 的 crontab 第一位是秒
        CronUtil.setMatchSecond(true);
    }

    @Override
    public ServerMirror getServerMirror() {
        return new DefaultServerMirror() {
            @Override
            public void config(ServerConfig config) {
                super.config(config);
                config.merge(new Yaml().loadAs(ResourceUtil.getStream("storage.yml"), Map.class));
            }

            @Override
            public ServerPlugins plugin(ServerPlugins serverPlugins) {
                super.plugin(serverPlugins);
                for (Supplier<AbstractPlugin> plugin : plugins) {
                    // Loaded in constructor order; StorageDemo passes DataSourcePlugin,
                    // MongoPlugin and then StoragePlugin.
                    serverPlugins.load(plugin.get());
                }
                return serverPlugins;
            }
        };
    }
}
