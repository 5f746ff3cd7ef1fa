/*
 * Holds the table name, a DB name and a supplier of blank records for caches of AbstractStruct
 * values, and names the cache after both the class and the table. Its own reads return null or an
 * empty list and its writes and hooks do nothing; StructRedisCache overrides them with Redis
 * storage.
 */
package org.selnorel.core.cache;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.selnorel.core.lang.AbstractStruct;

/**
 * 数据库缓存基类
 * Redis缓存：TableName为数据在redis中的键
 */
public class StructCache<K, V extends AbstractStruct<K, V>> extends AbstractCache<K, V> {
    /**
     * Set through the setters below; StructRedisCache uses tableName as its Redis key, DBName in
     * its index-value key name, and supplier for a fresh record per decoded value.
     */
    private String tableName;
    private String DBName;
    private Supplier<V> supplier;

    @Override
    protected String getCacheName() {
        // For a table named user this yields the class name followed by [user].
        return super.getCacheName() + "[" + tableName + "]";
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
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<V> getAll() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void put(boolean insert, K k, V v) {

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

    public String getTableName() {
        return tableName;
    }

    public Supplier<V> getSupplier() {
        return supplier;
    }

    public String getDBName() {
        return DBName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setSupplier(Supplier<V> supplier) {
        this.supplier = supplier;
    }

    public void setDBName(String DBName) {
        this.DBName = DBName;
    }
}
