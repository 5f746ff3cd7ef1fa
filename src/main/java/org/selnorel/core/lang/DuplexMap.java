/*
 * Keeps two plain HashMaps, key to value and value to key, and put writes both; there is no
 * locking, so concurrent use needs outside synchronization.
 */
package org.selnorel.core.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * 双向Map，按key取value，按value取key
 */
public class DuplexMap<K, V> {

    private final Map<K, V> keyMap = new HashMap<>();

    private final Map<V, K> valueMap = new HashMap<>();

    public void put(K k, V v) {
        keyMap.put(k, v);
        valueMap.put(v, k);
    }

    public V getByKey(K k) {
        return keyMap.get(k);
    }

    public K getbyValue(V v) {
        return valueMap.get(v);
    }

    public boolean containsValue(V v) {
        return valueMap.containsKey(v);
    }
}
