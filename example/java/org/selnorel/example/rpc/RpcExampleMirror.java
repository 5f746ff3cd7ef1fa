/*
 * Mirror that merges the named classpath YAML over the base configuration and adds a ZooKeeper
 * plugin and then an RPC plugin after the base plugins.
 */
package org.selnorel.example.rpc;

import cn.hutool.core.io.resource.ResourceUtil;

import java.util.Map;

import org.selnorel.core.plugin.rpc.RpcPlugin;
import org.selnorel.core.plugin.zookeeper.ZooKeeperPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.yaml.snakeyaml.Yaml;

/**
 * 合并示例的yml，加载ZooKeeperPlugin与RpcPlugin(RpcPlugin启动时要用ZooKeeperPlugin的连接，所以后加载)
 */
public class RpcExampleMirror extends DefaultServerMirror {

    private final String yml;

    public RpcExampleMirror(String yml) {
        this.yml = yml;
    }

    @Override
    public void config(ServerConfig config) {
        super.config(config);
        // The resource name comes from the constructor, so the server and the client differ only
        // in the file merged here.
        config.merge(new Yaml().loadAs(ResourceUtil.getStream(yml), Map.class));
    }

    @Override
    public ServerPlugins plugin(ServerPlugins plugins) {
        // Each load returns the plugin list, so the chain keeps the order ZooKeeper, then RPC.
        return super.plugin(plugins).load(new ZooKeeperPlugin()).load(new RpcPlugin());
    }
}
