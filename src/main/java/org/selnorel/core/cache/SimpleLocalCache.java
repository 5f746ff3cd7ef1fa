/*
 * Stores entries in one ConcurrentHashMap without indexes; put ignores its insert flag, so loader
 * refills and caller writes act alike.
 */
package org.selnorel.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存
 */
public class SimpleLocalCache<K, V> extends SimpleCache<K, V> {
    /**
     * ConcurrentHashMap rejects null keys and values, so put(k, null) throws NullPointerException;
     * getOrFunction never stores a null.
     */
    private Map cache = new ConcurrentHashMap<>();

    @Override
    public V get(K key) {
        return (V) cache.get(key);
    }

    @Override
    public List<V> getAll() {
        return new ArrayList(cache.values());
    }

    @Override
    public Map<K, V> getAllCache() {
        // Returns the live map, not a copy, so changes made through it change the cache; getAll
        // copies the values instead.
        return cache;
    }

    @Override
    protected void put(boolean insert, K key, V val) {
        cache.put(key, val);
    }

    @Override
    public void remove(K key) {
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    protected void setKey(K k) {
        // 同 LocalCache：本地缓存不记录未命中，下次仍调用 func
    }

    @Override
    protected void setAll() {
        // 同 LocalCache：不记录空的全表加载
    }
}
