/*
 * Holds a cache key and its value in two final fields, set once in the constructor.
 */
package org.selnorel.core.cache;

/**
 * 缓存条目：主键与数据
 */
public class CacheEntry<K, V> {

    private final K k;

    private final V v;

    public CacheEntry(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public K getK() {
        return k;
    }

    public V getV() {
        return v;
    }
}
