/*
 * Defines a keyed cache read by primary key, by a unique index of prefix and values, by a
 * non-unique index that returns a list, and as a whole table, leaving storage to subclasses. The
 * OrDefault methods substitute a fallback on a miss. The OrFunction methods call a loader, store
 * each loaded entry with put(false, ...) and, when the loader yields nothing, call the matching
 * setKey, setUnique, setIndex or setAll hook.
 */
package org.selnorel.core.cache;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 缓存基类
 * NO_CACHE/REDIS/LOCAL_CACHE等缓存的基类
 */
public abstract class AbstractCache<K, V> {

    private static final Log log = LogFactory.get(AbstractCache.class);
    /**
     * Index prefix StructRedisCache uses for its whole-table index, both when reading it in getAll
     * and when marking it empty in setAll.
     */
    public static String PREFIX_ALL = "all";

    /**
     * Defaults to the runtime class's fully qualified name; it labels the debug logs below,
     * SimpleRedisCache uses it as its hash key, and StructCache appends its table name to it.
     */
    protected String getCacheName() {
        return this.getClass().getName();
    }

    public abstract V get(K key);

    /**
     * 主键获取
     *
     * @param key 主键
     * @param def 取不到时返回的默认值
     * @return 主键对应数据
     */
    public V getOrDefault(K key, V def) {
        V v = get(key);
        // A null from get, whether the key is missing or was cached as empty, gives def.
        return v == null ? def : v;
    }

    /**
     * 主键获取
     *
     * @param key  主键
     * @param func 取不到时，执行func，填充缓存
     * @return 主键对应数据
     */
    public V getOrFunction(K key, Function<K, V> func) {
        V v = get(key);
        if (v == null) {
            // The loader runs whenever get returns null; a non-null result is stored with
            // insert=false, so subclasses can tell a refill from a caller write, and a null result
            // goes to setKey.
            v = func.apply(key);
            if (v != null) {
                put(false, key, v);
            } else {
                setKey(key);
            }
        }
        return v;
    }

    public abstract V getFirst(String prefix, Object... vals);

    /**
     * 唯一索引
     */
    public V getFirstOrDefault(String prefix, V def, Object... vals) {
        V v = getFirst(prefix, vals);
        return v == null ? def : v;
    }

    /**
     * 唯一索引获取
     *
     * @param func 取不到时，执行func，填充缓存
     */
    public V getFirstOrFunction(String prefix, Function<Object[], CacheEntry<K, V>> func, Object... vals) {
        V v = getFirst(prefix, vals);
        if (v == null) {
            // 取不到，执行其他缓存
            CacheEntry<K, V> entry = func.apply(vals);
            // The loader gets the whole vals array and returns the value with its primary key, so
            // the value is cached under that key; any index entries are left to the subclass's
            // put.
            if (entry != null) {
                put(false, entry.getK(), entry.getV());
                v = entry.getV();
            } else {
                setUnique(prefix, vals);
            }
            log.debug("{} getFirstOrFunction {} = {} cache not hit", getCacheName(), prefix, vals);
        } else {
            log.debug("{} getFirstOrFunction {} = {} cache hit", getCacheName(), prefix, vals);
        }

        return v;
    }

    public abstract List<V> getList(String prefix, Object... vals);

    /**
     * 非唯一索引
     */
    public List<V> getListOrDefault(String prefix, List<V> def, Object... vals) {
        List<V> list = getList(prefix, vals);
        return CollUtil.isEmpty(list) ? def : list;
    }

    /**
     * 非唯一索引
     *
     * @param func 取不到时，执行func，填充缓存
     */
    public List<V> getListOrFunction(String prefix, Function<Object[], List<CacheEntry<K, V>>> func, Object... vals) {
        List<V> list = getList(prefix, vals);
        if (CollUtil.isEmpty(list)) {
            // 取不到，执行其它缓存
            List<CacheEntry<K, V>> entrys = func.apply(vals);
            if (CollUtil.isNotEmpty(entrys)) {
                list = new ArrayList<>(entrys.size());
                // CollUtil.isEmpty treated a null and an empty list alike above; here each entry
                // is stored under its own key and its value appended, so the result keeps the
                // loader's order.
                for (CacheEntry<K, V> entry : entrys) {
                    put(false, entry.getK(), entry.getV());
                    list.add(entry.getV());
                }
            } else {
                setIndex(prefix, vals);
            }
            log.debug("{} getListOrFunction {} = {} cache not hit", getCacheName(), prefix, vals);
        } else {
            log.debug("{} getListOrFunction {} = {} cache hit", getCacheName(), prefix, vals);
        }
        return list;
    }

    public abstract List<V> getAll();

    public List<V> getAllOrDefault(List<V> def) {
        List<V> list = getAll();
        return CollUtil.isEmpty(list) ? def : list;
    }

    /**
     * Like the other loaders, an empty loader result leaves the setAll marker behind.
     */
    public List<V> getAllOrFunction(Supplier<List<CacheEntry<K, V>>> func) {
        List<V> list = getAll();
        if (CollUtil.isEmpty(list)) {
            // 取不到，执行其它缓存
            List<CacheEntry<K, V>> entrys = func.get();
            if (CollUtil.isNotEmpty(entrys)) {
                list = new ArrayList<>(entrys.size());
                for (CacheEntry<K, V> entry : entrys) {
                    //设置主键缓存
                    put(false, entry.getK(), entry.getV());
                    list.add(entry.getV());
                }
            } else {
                setAll();
            }
        }
        return list;
    }

    /**
     * Final so every caller write reaches the subclass with insert=true, while the loaders pass
     * false; StructRedisCache picks a different script by this flag.
     */
    public final void put(K k, V v) {
        put(true, k, v);
    }

    protected abstract void put(boolean insert, K k, V v);

    public abstract void remove(K k);

    public abstract void clear();

    /**
     * Hooks called when a loader returns nothing for a key, a unique index, a non-unique index or
     * the whole table; an implementation may record the empty result or do nothing.
     */
    protected abstract void setKey(K s);

    protected abstract void setUnique(String prefix, Object... vals);

    protected abstract void setIndex(String prefix, Object... vals);

    protected abstract void setAll();
}
