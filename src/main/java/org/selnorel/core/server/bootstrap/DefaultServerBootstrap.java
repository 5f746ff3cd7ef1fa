/*
 * Starts and stops the server in a fixed order, using a ServerMirror to fill the shared
 * ServerConfig, ServerContext and ServerPlugins singletons. On start it runs the beforeStart hook
 * and loads configuration. It then sets up the context and copies configured attributes, followed
 * by command-line arguments, into the context's attribute store. After that it starts plugins,
 * runs afterStart, registers a JVM shutdown hook, logs a banner and marks the server running. Stop
 * runs beforeStop, stops plugins, runs afterStop and logs a farewell banner.
 */
package org.selnorel.core.server.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.ServerStatusEnum;
import org.selnorel.core.server.ShutdownHook;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.selnorel.core.server.mirror.ServerMirror;

public class DefaultServerBootstrap implements ServerBootstrap {
    static final Log log = LogFactory.get(DefaultServerBootstrap.class);

    @Override
    public ServerMirror getServerMirror() {
        // Returns a new DefaultServerMirror on each call, so start uses separate mirror instances
        // for config, context and plugins.
        return new DefaultServerMirror();
    }

    @Override
    public void start(String[] args) {
        if (getServerMirror() == null) {
            throw new RuntimeException("not find bootstrap");
        }
        beforeStart();
        ServerConfig serverConfig = ServerConfig.me();
        getServerMirror().config(serverConfig);
        // The config's "attribute" entry is read as a map, with an empty map when it is absent.
        Map<String, Object> attribute = (Map) serverConfig.getObj("attribute", new HashMap<String, Object>());
        ServerContext serverContext = ServerContext.me();
        // With DefaultServerMirror this call installs a fresh attribute cache, so attributes are
        // copied only after it; copying them first would leave them in the store it replaces.
        getServerMirror().context(serverContext);
        for (Map.Entry<String, Object> entry : attribute.entrySet()) {
            serverContext.getAttribute().put(entry.getKey(), entry.getValue());
        }
        // Arguments go in after config attributes, so an argument overrides a configured key.
        // "a=b=c" splits at the first '=' into key "a" and value "b=c", and a bare "debug" is
        // stored with an empty value.
        for (String arg : args) {
            if (StrUtil.contains(arg, "=")) {
                String[] attrs = StrUtil.splitToArray(arg, '=', 2);
                serverContext.getAttribute().put(attrs[0], attrs[1]);
            } else {
                serverContext.getAttribute().put(arg, "");
            }
        }
        getServerMirror().plugin(ServerPlugins.me()).start();
        afterStart();
        // The hook is registered only after plugins and afterStart have completed.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        URL url = ResourceUtil.getResourceObj("artifact.banner").getUrl();
        log.info(FileUtil.readString(url, "UTF-8"));
        ServerContext.me().getAttribute().put("startDate", new Date());
        ServerContext.me().setStatus(ServerStatusEnum.RUNNING);
    }

    @Override
    public void stop() {
        beforeStop();
        ServerPlugins.me().stop();
        afterStop();
        URL url = ResourceUtil.getResourceObj("bye.banner").getUrl();
        log.info(FileUtil.readString(url, "UTF-8"));
    }

    @Override
    public void beforeStart() {
        log.info("beforeStart");
    }

    @Override
    public void afterStart() {
        log.info("afterStart");
    }

    @Override
    public void beforeStop() {
        log.info("beforeStop");
    }

    @Override
    public void afterStop() {
        log.info("afterStop");
    }

}
