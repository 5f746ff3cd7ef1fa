/*
 * Lists the child nodes under the registry path for the service, picks one at random, and returns
 * the data stored in it, which ZooKeeperServiceRegistry writes as the address. ZooKeeper is read
 * again on every call, with nothing cached.
 */
package org.selnorel.core.plugin.rpc.registry.zookeeper;

import cn.hutool.core.util.RandomUtil;

import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.selnorel.core.plugin.rpc.registry.ServiceDiscovery;
import org.selnorel.core.plugin.zookeeper.ZooKeeperPlugin;
import org.selnorel.core.server.ServerPlugins;

/**
 * 从ZooKeeper发现服务地址，多个地址时随机取一个
 */
public class ZooKeeperServiceDiscovery implements ServiceDiscovery {

    @Override
    public String discover(String serviceName) {
        ZkClient zkClient = ServerPlugins.me().getPlugin(ZooKeeperPlugin.class).getClient();
        String servicePath = Constant.ZK_REGISTRY_PATH + "/" + serviceName;
        // Checking exists first avoids calling getChildren on a missing path; null then falls into
        // the same error as an empty list.
        List<String> addresses = zkClient.exists(servicePath) ? zkClient.getChildren(servicePath) : null;
        if (addresses == null || addresses.isEmpty()) {
            throw new RuntimeException("can not find any address of service: " + serviceName);
        }
        // Returns the node's data, not the child's name; the registry stores the address in both.
        return zkClient.readData(servicePath + "/" + RandomUtil.randomEle(addresses));
    }
}
