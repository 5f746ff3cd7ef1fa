/*
 * Registers an address under the registry path for a service: the service node is persistent and
 * is created along with its parents when absent, while each address is an ephemeral child named
 * after the address that also holds the address as data. Ephemeral nodes vanish when the owning
 * ZooKeeper session ends, so a stopped process stops being returned by discovery.
 */
package org.selnorel.core.plugin.rpc.registry.zookeeper;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.I0Itec.zkclient.ZkClient;
import org.selnorel.core.plugin.rpc.registry.ServiceRegistry;
import org.selnorel.core.plugin.zookeeper.ZooKeeperPlugin;
import org.selnorel.core.server.ServerPlugins;

/**
 * 在ZooKeeper注册服务：ZK_REGISTRY_PATH/服务名 下每个地址一个临时节点
 */
public class ZooKeeperServiceRegistry implements ServiceRegistry {

    private static final Log log = LogFactory.get();

    @Override
    public void register(String serviceName, String serviceAddress) {
        ZkClient zkClient = ServerPlugins.me().getPlugin(ZooKeeperPlugin.class).getClient();
        String servicePath = Constant.ZK_REGISTRY_PATH + "/" + serviceName;
        // With createParents set to true, ZkClient creates any missing parent nodes and does not
        // fail when the node already exists, so repeated registration is fine.
        zkClient.createPersistent(servicePath, true);
        String addressPath = servicePath + "/" + serviceAddress;
        // 节点可能属于本进程重启前尚未过期的旧会话，旧会话过期时会把它删掉，所以删掉重建为本会话的节点
        zkClient.delete(addressPath);
        // The data is the address itself, which is what ZooKeeperServiceDiscovery reads back.
        zkClient.createEphemeral(addressPath, serviceAddress);
        log.debug("register service {} -> {}", serviceName, serviceAddress);
    }
}
