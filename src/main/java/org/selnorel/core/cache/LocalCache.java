/*
 * Caches values in memory with three maps: primary key to value, unique index string to one key,
 * and non-unique index string to a key list. put stores the value, drops the index entries
 * recorded for the key in indexKeys and adds those getIndexKey gives for the new value. Index
 * reads resolve keys and then call get, so a key whose value is gone yields nothing.
 */
package org.selnorel.core.cache;

import cn.hutool.core.collection.CollUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.selnorel.core.util.CommonUtil;

/**
 * 本地缓存
 * 缓存键值、唯一索引、非唯一索引
 */
public abstract class LocalCache<K, V> extends AbstractCache<K, V> {
    /**
     * Values are wrapped in Optional because ConcurrentHashMap rejects null values; an empty
     * Optional reads back as null.
     */
    private Map<K, Optional<V>> cacheObject = new ConcurrentHashMap<>();
    private Map<String, Optional<K>> cacheUnique = new ConcurrentHashMap<>();
    private Map<String, Optional<List<K>>> cacheIndex = new ConcurrentHashMap<>();
    /**
     * Records the CacheIndex entries added for each key, so removeIndex can undo exactly what
     * addIndex did.
     */
    protected Map<K, CacheIndex[]> indexKeys = new HashMap<>();


    protected abstract CacheIndex[] getIndexKey(V v);

    @Override
    public List<V> getAll() {
        List<V> list = new ArrayList<>();
        for (Map.Entry<K, Optional<V>> entry : cacheObject.entrySet()) {
            V v = entry.getValue().orElse(null);
            if (v != null) {
                list.add(v);
            }
        }
        return list;
    }

    @Override
    public V get(K key) {
        return cacheObject.getOrDefault(key, Optional.ofNullable(null)).orElse(null);
    }

    @Override
    public V getFirst(String prefix, Object... vals) {
        // Built the same way addIndex builds it, so a lookup must pass the same prefix and values
        // in the same order.
        String index = CommonUtil.getIndex(prefix, ":", vals);
        K _key = cacheUnique.getOrDefault(index, Optional.ofNullable(null)).orElse(null);
        return _key == null ? null : get(_key);
    }

    @Override
    public List<V> getList(String prefix, Object... vals) {
        List<V> list = new ArrayList<>();
        String index = CommonUtil.getIndex(prefix, ":", vals);
        List<K> _keys = cacheIndex.getOrDefault(index, Optional.ofNullable(new ArrayList<>())).get();
        if (CollUtil.isNotEmpty(_keys)) {
            for (K k : _keys) {
                V v = get(k);
                if (v != null) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    @Override
    public void put(boolean insert, K k, V v) {
        cacheObject.put(k, Optional.ofNullable(v));
        // Removing before adding matters: removeIndex reads the entries recorded by the previous
        // put, so a value whose indexed fields changed is no longer found under its old index
        // strings.
        removeIndex(k, v);
        addIndex(k, v);
    }

    protected void addIndex(K k, V v) {
        CacheIndex[] cacheIndexList = getIndexKey(v);
        indexKeys.put(k, cacheIndexList);
        for (CacheIndex index : cacheIndexList) {
            String idx = CommonUtil.getIndex(index.getPrefix(), ":", index.getParameter());
            if (index.isUnique()) {
                // computeIfAbsent keeps the key already mapped: if keys 1 and 2 both produce the
                // same unique string, whichever was put first stays and getFirst returns its
                // value.
                cacheUnique.computeIfAbsent(idx, key -> Optional.ofNullable(k)).get();
            } else {
                List<K> keys = cacheIndex.computeIfAbsent(idx, key -> Optional.ofNullable(new ArrayList<>())).get();
                keys.add(k);
            }
        }
    }

    protected void removeIndex(K k, V v) {
        if (!indexKeys.containsKey(k)) {
            return;
        }
        CacheIndex[] cacheIndexList = indexKeys.remove(k);
        for (CacheIndex index : cacheIndexList) {
            String idx = CommonUtil.getIndex(index.getPrefix(), ":", index.getParameter());
            if (index.isUnique()) {
                // 只移除指向本键的唯一索引，保留的第一个键不受影响
                cacheUnique.remove(idx, Optional.ofNullable(k));
            } else {
                List<K> keys = cacheIndex.computeIfAbsent(idx, key -> Optional.ofNullable(new ArrayList<>())).get();
                // Takes out one occurrence of the key, and the map entry once its list is empty,
                // so later reads see no such index.
                keys.remove(k);
                if (CollUtil.isEmpty(keys)) {
                    cacheIndex.remove(idx);
                }
            }
        }
    }

    @Override
    public void remove(K k) {
        Optional<V> optional = cacheObject.remove(k);
        // A key cached as empty holds an empty Optional, so it has no value to unindex.
        if (optional != null && optional.isPresent()) {
            removeIndex(k, optional.get());
        }
    }

    @Override
    public void clear() {
        // All four maps are cleared together so no index or indexKeys entry outlives its value.
        cacheObject.clear();
        cacheUnique.clear();
        cacheIndex.clear();
        indexKeys.clear();
    }

    /**
     * Records nothing, so AbstractCache's loader runs again on the next miss.
     */
    @Override
    protected void setKey(K k) {

    }

    @Override
    protected void setUnique(String prefix, Object... vals) {

    }

    @Override
    protected void setIndex(String prefix, Object... vals) {

    }

    @Override
    protected void setAll() {

    }
}
