/*
 * Maps a service name to the address of a server offering it.
 */
package org.selnorel.core.plugin.rpc.registry;

public interface ServiceDiscovery {

    /**
     * 根据服务名获取服务器地址
     */
    String discover(String serviceName);
}
