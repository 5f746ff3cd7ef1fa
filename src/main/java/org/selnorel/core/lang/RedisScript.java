/*
 * Loads six Lua scripts into Redis once, then runs them by SHA1 digest so each call sends only the
 * digest and its byte arguments. init must run before any other method, because every call passes
 * one of the static digests to EVALSHA and they stay null until init sets them. Each operation has
 * a Pipeline form that only queues the call, and a Jedis form that runs it at once and casts the
 * reply. All names and keys pass through CommonUtil.toBytes first.
 */
package org.selnorel.core.lang;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.selnorel.core.cache.AbstractCache;
import org.selnorel.core.util.CommonUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

public class RedisScript {
    /**
     * Each field holds, as bytes, the digest SCRIPT LOAD returned for one script, shared by every
     * caller once init has set it.
     */
    private static byte[] REMOVE_SCRIPT;
    private static byte[] PUT_SCRIPT;
    private static byte[] REMOVE_SCRIPT2;
    private static byte[] PUT_SCRIPT2;
    private static byte[] INDEX_SCRIPT;
    private static byte[] UNIQUE_SCRIPT;
    /**
     * Reads each script from the classpath folder redis_lua as UTF-8 and registers it, so the
     * digests then work on any connection to that server. The finally block closes the given
     * connection even when a read or load fails; fields set before a failure keep their new
     * values.
     */
    public static void init(Jedis jedis) {
        try {
            REMOVE_SCRIPT = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/removeById.lua").getUrl(), "UTF-8")).getBytes();
            PUT_SCRIPT = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/put.lua").getUrl(), "UTF-8")).getBytes();
            REMOVE_SCRIPT2 = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/removeById2.lua").getUrl(), "UTF-8")).getBytes();
            PUT_SCRIPT2 = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/put2.lua").getUrl(), "UTF-8")).getBytes();
            INDEX_SCRIPT = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/getByIndex.lua").getUrl(), "UTF-8")).getBytes();
            UNIQUE_SCRIPT = jedis.scriptLoad(FileUtil.readString(ResourceUtil.getResourceObj("redis_lua/getByUnique.lua").getUrl(), "UTF-8")).getBytes();
        } finally {
            jedis.close();
        }
    }

    /**
     * Manual entry point against a local Redis; it loads the scripts with init before it calls remove.
     */
    public static void main(String[] args) {
        // init closes the first connection it is given, so a second one is taken for remove.
        JedisPool jedisPool = new JedisPool("127.0.0.1",6379);
        init(jedisPool.getResource());
        Jedis jedis = jedisPool.getResource();
        remove(jedis,"t_test", "t_index_hash", "1");
    }

    /**
     * Queues the remove script with table, primary key and index hash name as its three KEYS and
     * no ARGV; the reply comes only when the pipeline syncs.
     */
    public static void remove(Pipeline pipeline, String table, String indexHashes, Object primaryKey){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);
        pipeline.evalsha(REMOVE_SCRIPT, Arrays.asList(_table, _primaryKey, _indexHashes), new ArrayList<>());
    }

    /**
     * Queues the put script with table, primary key, index hash name and the encoded data as KEYS,
     * and the index keys as ARGV.
     */
    public static void put(Pipeline pipeline, String table, String indexHashes, Object primaryKey, byte[] data, String[] indexs){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);

        ArrayList<byte[]> _indexs = new ArrayList<byte[]>(indexs.length);
        // ARGV always starts with the global index key built from AbstractCache.PREFIX_ALL and
        // ":index:", then the caller's keys in order, so two index keys give three arguments and
        // an empty array gives only the global key.
        _indexs.add(CommonUtil.toBytes(CommonUtil.getIndex(AbstractCache.PREFIX_ALL,":index:")));
        for (int i=0; i<indexs.length; i++) {
            _indexs.add(CommonUtil.toBytes(indexs[i]));
        }
        pipeline.evalsha(PUT_SCRIPT, Arrays.asList(_table, _primaryKey, _indexHashes, data), _indexs);
    }

    /**
     * Runs the remove script now and returns its reply cast to ArrayList, so the script must
     * answer with a list.
     */
    public static ArrayList<byte[]> remove(Jedis jedis, String table, String indexHashes, Object primaryKey){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);
        Object result = jedis.evalsha(REMOVE_SCRIPT, Arrays.asList(_table, _primaryKey, _indexHashes), new ArrayList<>());
        return (ArrayList) result;
    }

    /**
     * Uses the same KEYS and ARGV layout as the pipelined put, but runs at once and returns the
     * list reply.
     */
    public static ArrayList<byte[]> put(Jedis jedis, String table, String indexHashes, Object primaryKey, byte[] data, String[] indexs){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);

        ArrayList<byte[]> _indexs = new ArrayList<byte[]>(indexs.length);
        _indexs.add(CommonUtil.toBytes(CommonUtil.getIndex(AbstractCache.PREFIX_ALL,":index:")));
        for (int i=0; i<indexs.length; i++) {
            _indexs.add(CommonUtil.toBytes(indexs[i]));
        }

        Object result = jedis.evalsha(PUT_SCRIPT, Arrays.asList(_table, _primaryKey, _indexHashes, data), _indexs);
        return (ArrayList)result;
    }


    /**
     * Mirrors remove and put with identical argument layouts, but runs the separately loaded
     * removeById2 and put2 scripts.
     */
    public static void remove2(Pipeline pipeline, String table, String indexHashes, Object primaryKey){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);
        pipeline.evalsha(REMOVE_SCRIPT2, Arrays.asList(_table, _primaryKey, _indexHashes), new ArrayList<>());
    }

    public static void put2(Pipeline pipeline, String table, String indexHashes, Object primaryKey, byte[] data, String[] indexs){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);

        ArrayList<byte[]> _indexs = new ArrayList<byte[]>(indexs.length);
        _indexs.add(CommonUtil.toBytes(CommonUtil.getIndex(AbstractCache.PREFIX_ALL,":index:")));
        for (int i=0; i<indexs.length; i++) {
            _indexs.add(CommonUtil.toBytes(indexs[i]));
        }
        pipeline.evalsha(PUT_SCRIPT2, Arrays.asList(_table, _primaryKey, _indexHashes, data), _indexs);
    }

    public static ArrayList<byte[]> remove2(Jedis jedis, String table, String indexHashes, Object primaryKey){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);
        Object result = jedis.evalsha(REMOVE_SCRIPT2, Arrays.asList(_table, _primaryKey, _indexHashes), new ArrayList<>());
        return (ArrayList) result;
    }

    public static ArrayList<byte[]> put2(Jedis jedis, String table, String indexHashes, Object primaryKey, byte[] data, String[] indexs){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _primaryKey = CommonUtil.toBytes(primaryKey);
        byte[] _indexHashes = CommonUtil.toBytes(indexHashes);

        ArrayList<byte[]> _indexs = new ArrayList<byte[]>(indexs.length);
        _indexs.add(CommonUtil.toBytes(CommonUtil.getIndex(AbstractCache.PREFIX_ALL,":index:")));
        for (int i=0; i<indexs.length; i++) {
            _indexs.add(CommonUtil.toBytes(indexs[i]));
        }

        Object result = jedis.evalsha(PUT_SCRIPT2, Arrays.asList(_table, _primaryKey, _indexHashes, data), _indexs);
        return (ArrayList)result;
    }

    /**
     * Passes the table and one index key as KEYS and returns the reply cast to a list.
     */
    public static ArrayList<byte[]> getByIndex(Jedis jedis, String table, String table_index){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _table_index= CommonUtil.toBytes(table_index);
        Object result = jedis.evalsha(INDEX_SCRIPT, Arrays.asList(_table,_table_index), new ArrayList<>());
        return (ArrayList)result;
    }

    /**
     * Passes table, unique index name and unique value as KEYS; the single reply is cast to a byte
     * array.
     */
    public static byte[] getByUnique(Jedis jedis, String table, String table_unique, String unique){
        byte[] _table = CommonUtil.toBytes(table);
        byte[] _table_unique = CommonUtil.toBytes(table_unique);
        byte[] _unique = CommonUtil.toBytes(unique);
        Object result = jedis.evalsha(UNIQUE_SCRIPT, Arrays.asList(_table,_table_unique,_unique), new ArrayList<>());
        return (byte[])result;
    }

}
