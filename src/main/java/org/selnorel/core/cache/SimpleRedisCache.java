package org.selnorel.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * 以缓存名为键的 REDIS 哈希缓存
 */
public abstract class SimpleRedisCache extends SimpleCache<String, String> {

    protected abstract Jedis getJedis();

    @Override
    public String get(String key) {
        Jedis jedis = getJedis();
        try {
            return jedis.hget(getCacheName(), key);
        } finally {
            jedis.close();
        }
    }


    @Override
    public List<String> getAll() {
        List<String> list = new ArrayList<>();
        Jedis jedis = getJedis();
        try {
            Map<String, String> datas = jedis.hgetAll(getCacheName());
            list.addAll(datas.values());
        } finally {
            jedis.close();
        }
        return list;
    }

    @Override
    public Map<String, String> getAllCache() {
        Jedis jedis = getJedis();
        try {
            return jedis.hgetAll(getCacheName());
        } finally {
            jedis.close();
        }
    }


    @Override
    protected void put(boolean insert, String k, String v) {
        Jedis jedis = getJedis();
        try {
            jedis.hset(getCacheName(), k, v);
        } finally {
            jedis.close();
        }
    }

    @Override
    public void remove(String k) {
        Jedis jedis = getJedis();
        try {
            jedis.hdel(getCacheName(), k);
        } finally {
            jedis.close();
        }
    }

    @Override
    public void clear() {
        Jedis jedis = getJedis();
        try {
            // Deletes the whole hash, which removes every entry of this cache at once.
            jedis.del(getCacheName());
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setKey(String k) {
        Jedis jedis = getJedis();
        try {
            // The miss marker goes to a hash of its own, so get and getAll of the cache still
            // read nothing for the key.
            jedis.hset(getCacheName() + ":miss", k, "");
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setAll() {
        Jedis jedis = getJedis();
        try {
            // The marker goes to a set of its own, not to the cache's hash, which getAll reads.
            jedis.sadd(getCacheName() + ":" + PREFIX_ALL, "");
        } finally {
            jedis.close();
        }
    }
}
