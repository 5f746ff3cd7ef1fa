/*
 * Abstract hooks through which a bootstrap fills in server configuration, context and plugins; the
 * plugin hook returns the plugin set so the caller can start it.
 */
package org.selnorel.core.server.mirror;

import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;

public abstract class ServerMirror {

    /**
     * 配置信息反射器
     *
     * @param config
     */
    public abstract void config(ServerConfig config);

    /**
     * 服务上下文反射器
     *
     * @param context
     */
    public abstract void context(ServerContext context);

    /**
     * 插件反射器
     *
     * @param plugins
     */
    public abstract ServerPlugins plugin(ServerPlugins plugins);

}
