/*
 * Process-wide configuration tree of nested maps, reached through me(). merge folds incoming maps
 * into it, deepGet reads by dot-separated path, and getObj serves the hutool interface's typed
 * getters from top-level keys only.
 */
package org.selnorel.core.server;

import cn.hutool.core.getter.OptNullBasicTypeFromObjectGetter;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Map;

/**
 * 服务配置，深层读取
 */
public class ServerConfig implements OptNullBasicTypeFromObjectGetter {

    private ServerConfig() {
    }

    ;

    private static ServerConfig ME = new ServerConfig();

    public static ServerConfig me() {
        return ME;
    }

    private Map config = MapUtil.newHashMap();

    /**
     * 按点分隔的路径读取嵌套配置
     */
    public <T> T deepGet(String key) {
        return deepGet(key, config);
    }

    private <T> T deepGet(String key, Map map) {
        // Splitting into at most two parts peels off one segment per recursion: "plugins.thread"
        // reads "plugins", then calls itself with "thread" on that map. A missing first segment
        // returns null.
        String[] keys = StrUtil.splitToArray(key, '.', 2);
        Object object = null;
        if (keys.length > 0) {
            object = map.get(keys[0]);
        }
        if (keys.length > 1 && object != null && object instanceof Map) {
            return deepGet(keys[1], (Map) object);
        }
        return (T) object;
    }

    /**
     * deep merging
     * 合并
     */
    public void merge(Map target) {
        merge(config, target);
    }

    private void merge(Map source, Map target) {
        target.forEach((k, v) -> {
            Object sourceValue = source.get(k);
            if (sourceValue != null) {
                // When both sides are maps they are merged key by key in place. Any other pairing
                // lets the incoming value replace the stored one, including a map over a scalar.
                if (sourceValue instanceof Map && v instanceof Map) {
                    merge((Map) sourceValue, (Map) v);
                } else {
                    source.put(k, v);
                }
            } else {
                source.put(k, v);
            }
        });
    }

    @Override
    public Object getObj(Object key, Object defaultValue) {
        Object object = config.get(key);
        return object == null ? defaultValue : object;
    }
}
