/*
 * Cache that keeps nothing: reads always miss and writes and hooks are dropped, so AbstractCache's
 * OrFunction methods call their loader on every lookup; one shared instance comes from me().
 */
package org.selnorel.core.cache;

import java.util.Collections;
import java.util.List;

public class NoCache<K, V> extends AbstractCache<K, V> {
    private NoCache() {
    }

    /**
     * Raw-typed, so assigning it to a typed cache is an unchecked conversion.
     */
    private static NoCache ME = new NoCache();

    public static NoCache me() {
        return ME;
    }

    @Override
    public V get(K key) {
        return null;
    }

    @Override
    public V getFirst(String prefix, Object... vals) {
        return null;
    }

    @Override
    public List<V> getList(String prefix, Object... vals) {
        // Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<V> getAll() {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected void put(boolean insert, K k, V v) {

    }

    @Override
    public void remove(K k) {

    }

    @Override
    public void clear() {

    }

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
