/*
 * Records a service name against the address that serves it.
 */
package org.selnorel.core.plugin.rpc.registry;

public interface ServiceRegistry {
    /**
     * 注册服务名与服务器地址
     */
    void register(String serviceName, String serviceAddress);
}
