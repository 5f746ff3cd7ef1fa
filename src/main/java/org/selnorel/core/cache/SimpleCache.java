/*
 * Limits AbstractCache to primary-key and whole-table use: getFirst, getList, setUnique and
 * setIndex throw RuntimeException, so every unique or non-unique lookup fails, including the
 * OrDefault and OrFunction forms. getAllCache adds a map of all entries; subclasses supply
 * storage, setKey and setAll.
 */
package org.selnorel.core.cache;

import java.util.List;
import java.util.Map;

/**
 * 不支持索引的简单缓存
 */
public abstract class SimpleCache<K, V> extends AbstractCache<K, V> {
    @Override
    public abstract V get(K key);

    @Override
    public final V getFirst(String prefix, Object... vals) {
        throw new RuntimeException("this is SimpleCache");
    }

    @Override
    public final List<V> getList(String prefix, Object... vals) {
        throw new RuntimeException("this is SimpleCache");
    }

    @Override
    public abstract List<V> getAll();

    public abstract Map<K, V> getAllCache();

    @Override
    protected abstract void put(boolean insert, K k, V v);

    @Override
    public abstract void remove(K key);


    @Override
    public abstract void clear();

    @Override
    protected void setUnique(String prefix, Object... vals) {
        throw new RuntimeException("this is SimpleCache");
    }

    @Override
    protected void setIndex(String prefix, Object... vals) {
        throw new RuntimeException("this is SimpleCache");
    }
}
