/*
 * Stores AbstractStruct records in Redis: the hash named by the table maps each key to an encoded
 * record, setUnique writes to the hash named table:unique:, and sets named table:index: plus the
 * index string back non-unique lookups. Reads decode bytes with the server's IByteBuff and rebuild
 * a record through the supplier; writes encode v.write() and pass key, bytes and v.getIndexKey()
 * to RedisScript. The miss hooks store an encoded null or empty list. Each method takes its own
 * Jedis and closes it in finally.
 */
package org.selnorel.core.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.selnorel.core.context.bytebuf.IByteBuff;
import org.selnorel.core.context.bytebuf.IByteBuffFactory;
import org.selnorel.core.lang.AbstractStruct;
import org.selnorel.core.lang.RedisScript;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.util.CommonUtil;

import redis.clients.jedis.Jedis;

/**
 * 数据库 REDIS 缓存
 */
public abstract class StructRedisCache<K, V extends AbstractStruct<K, V>> extends StructCache<K, V> {

    /**
     * Each call must give a connection the method may close; closing a pooled Jedis returns it to
     * its pool.
     */
    protected abstract Jedis getJedis();

    @Override
    public V get(K key) {
        Jedis jedis = getJedis();
        IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
        IByteBuff byteBuff = null;
        try {
            byte[] data = jedis.hget(CommonUtil.toBytes(getTableName()), CommonUtil.toBytes(key));
            if (data == null) {
                // redis缓存不存在
                return null;
            }
            byteBuff = factory.wrap(data);
            Object object = byteBuff.readObject();
            // A decoded null is the marker setKey writes, so a recorded miss also returns null to
            // callers.
            if (object == null) {
                // 已缓存为空值
                return null;
            } else {
                // 反序列化为新对象
                return getSupplier().get().read(object);
            }
        } finally {
            if (byteBuff != null) {
                byteBuff = null;
            }
            jedis.close();
        }
    }

    @Override
    public V getFirst(String prefix, Object... vals) {
        Jedis jedis = getJedis();
        IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
        IByteBuff byteBuff = null;
        try {
            // RedisScript.getByUnique gets the primary hash name, the unique hash name and the
            // index string built as in setUnique.
            byte[] data = RedisScript.getByUnique(jedis, getTableName(), getTableName() + ":unique:", CommonUtil.getIndex(prefix, ":", vals));
            if (data == null) {
                // redis缓存不存在
                return null;
            }
            byteBuff = factory.wrap(data);
            Object object = byteBuff.readObject();
            if (object == null) {
                // 已缓存为空值
                return null;
            } else {
                // 反序列化为新对象
                return getSupplier().get().read(object);
            }
        } finally {
            jedis.close();
        }
    }

    @Override
    public List<V> getList(String prefix, Object... vals) {
        List<V> list = new ArrayList<>();
        Jedis jedis = getJedis();
        IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
        IByteBuff byteBuff = null;
        try {
            List<byte[]> datas = RedisScript.getByIndex(jedis, getTableName(), getTableName() + ":index:" + CommonUtil.getIndex(prefix, ":", vals));
            for (byte[] data : datas) {
                // Missing entries and decoded nulls are skipped, so the list can be shorter than
                // the index.
                if (data != null) {
                    byteBuff = factory.wrap(data);
                    Object object = byteBuff.readObject();
                    if (object != null) {
                        // 反序列化为新对象
                        list.add(getSupplier().get().read(object));
                    }
                }
            }
        } finally {
            jedis.close();
        }
        return list;
    }

    @Override
    public List<V> getAll() {
        // The whole table is read as the non-unique index PREFIX_ALL with no values, the same set
        // setAll marks.
        return getList(PREFIX_ALL);
    }

    @Override
    public void put(boolean insert, K k, V v) {
        Jedis jedis = getJedis();
        try {
            IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
            IByteBuff byteBuff = factory.allocate();
            byteBuff.writeObject(v.write());
            // insert is true from the public put(k, v), which uses put2, and false from loader
            // refills, which use put; both receive the name formed from DBName and _index_value.
            if (insert) {
                RedisScript.put2(jedis, getTableName(), getDBName() + "_index_value", k, byteBuff.array(), v.getIndexKey());
            } else {
                RedisScript.put(jedis, getTableName(), getDBName() + "_index_value", k, byteBuff.array(), v.getIndexKey());
            }
        } finally {
            jedis.close();
        }
    }

    @Override
    public void remove(K k) {
        Jedis jedis = getJedis();
        try {
            RedisScript.remove2(jedis, getTableName(), getDBName() + "_index_value", k);
        } finally {
            jedis.close();
        }
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    protected void setKey(K k) {
        Jedis jedis = getJedis();
        try {
            IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
            IByteBuff byteBuff = factory.allocate();
            // An encoded null in the primary hash is the miss marker that get decodes back to
            // null.
            byteBuff.writeObject(null);
            jedis.hset(CommonUtil.toBytes(getTableName()), CommonUtil.toBytes(k), byteBuff.array());
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setUnique(String prefix, Object... vals) {
        Jedis jedis = getJedis();
        try {
            IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
            IByteBuff byteBuff = factory.allocate();
            byteBuff.writeObject(null);
            // The same marker for a unique index, written as a field of the table:unique: hash
            // that getFirst also passes to its script.
            jedis.hset(CommonUtil.toBytes(getTableName() + ":unique:"), CommonUtil.toBytes(CommonUtil.getIndex(prefix, ":", vals)), byteBuff.array());
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setIndex(String prefix, Object... vals) {
        Jedis jedis = getJedis();
        try {
            IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
            IByteBuff byteBuff = factory.allocate();
            // An encoded empty list is added to the set getList names, recording that the loader
            // found nothing for this index.
            byteBuff.writeObject(Collections.EMPTY_LIST);
            jedis.sadd(CommonUtil.toBytes(getTableName() + ":index:" + CommonUtil.getIndex(prefix, ":", vals)), byteBuff.array());
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setAll() {
        Jedis jedis = getJedis();
        try {
            IByteBuffFactory factory = ServerContext.me().getByteBuffFactory();
            IByteBuff byteBuff = factory.allocate();
            byteBuff.writeObject(Collections.EMPTY_LIST);
            // Targets the set getAll reads: table:index: followed by the index string of
            // PREFIX_ALL with no values.
            jedis.sadd(CommonUtil.toBytes(getTableName() + ":index:" + CommonUtil.getIndex(PREFIX_ALL, ":")), byteBuff.array());
        } finally {
            jedis.close();
        }
    }
}
