/*
 * Process-wide registry that keeps one plugin per concrete class, in load order, and drives their
 * lifecycle. start runs them by ascending startIndex and aborts on the first failure. stop runs
 * them by ascending stopIndex and carries on past failures.
 */
package org.selnorel.core.server;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;

/**
 * 服务插件
 */
public class ServerPlugins {

    final static Log log = LogFactory.get(ServerPlugins.class);

    private ServerPlugins() {
    }

    ;

    private static ServerPlugins ME = new ServerPlugins();

    public static ServerPlugins me() {
        return ME;
    }


    /**
     * Keyed by the plugin's runtime class name. The LinkedHashMap keeps load order, which decides
     * ties between equal indexes.
     */
    private final Map<String, AbstractPlugin> plugins = new LinkedHashMap<>();


    public ServerPlugins load(AbstractPlugin plugin) {
        String pluginKey = plugin.getClass().getName();
        if (pluginKey == null) {
            throw new IllegalArgumentException("plugin name can not be null");
        }
        if (plugins.containsKey(pluginKey)) {
            throw new IllegalArgumentException("this plugin name existed");
        }
        plugins.put(pluginKey, plugin);
        return this;
    }

    /**
     * 获取插件
     */
    public <T> T getPlugin(Class<T> clazz) {
        // Lookup is by exact class name, so a plugin loaded as a subclass is not found through its
        // superclass, and an absent plugin gives null.
        return (T) plugins.get(clazz.getName());
    }


    /**
     * 启动插件
     */
    public void start() {
        if (plugins.isEmpty()) {
            return;
        }

        // The sort is stable on a new list, so equal indexes keep load order: loading A(1), B(0),
        // C(1) starts B, A, C.
        List<AbstractPlugin> startPlugins = CollUtil.sort(plugins.values(), (p1, p2) -> Integer.compare(p1.getStartIndex(), p2.getStartIndex()));
        startPlugins.forEach(v -> {
            try {
                boolean status = v.start();
                if (!status) {
                    final String msg = "Start Plugin [" + v.getClass().getName() + "] Error";
                    // This throw lands in the catch below, which prints the trace and rethrows.
                    // The forEach stops there, so later plugins never start and earlier ones are
                    // left running.
                    throw new RuntimeException(msg);
                }
                log.debug("Start Plugin [{}] Success", v.getClass().getName());

            } catch (Exception e) {
                final String msg = "Start Plugin [" + v.getClass().getName() + "] Error";
                e.printStackTrace();
                throw new RuntimeException(msg);
            }
        });
    }


    /**
     * 停止插件
     */
    public void stop() {
        if (plugins.isEmpty()) {
            return;
        }

        // Stop order is independent of start order: a lower stopIndex makes a plugin stop earlier,
        // and ties again keep load order.
        List<AbstractPlugin> stopPlugins = CollUtil.sort(plugins.values(), (p1, p2) -> Integer.compare(p1.getStopIndex(), p2.getStopIndex()));
        stopPlugins.forEach(v -> {
            try {
                boolean status = v.stop();
                if (!status) {
                    final String msg = "Stop Plugin [" + v.getClass().getName() + "] Error";
                    throw new RuntimeException(msg);
                }
                log.debug("Stop Plugin [{}] Success", v.getClass().getName());

            } catch (Exception e) {
                final String msg = "Stop Plugin [" + v.getClass().getName() + "] Error";
                e.printStackTrace();
                // A failing stop is logged and the loop goes on, so the remaining plugins still stop.
                log.error(msg);
            }
        });
    }


}
