/*
 * Holds shared ZooKeeper timeout values and the registry root path.
 */
package org.selnorel.core.plugin.rpc.registry.zookeeper;

public interface Constant {
    int ZK_SESSION_TIMEOUT = 5000;
    int ZK_CONNECTION_TIMEOUT = 1000;
    String ZK_REGISTRY_PATH = "/registry";
}
