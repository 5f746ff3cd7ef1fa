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
            // Writes a null hash value as the miss marker; Jedis rejects null arguments, so this
            // call fails before it reaches Redis.
            jedis.hset(getCacheName(), k, null);
        } finally {
            jedis.close();
        }
    }

    @Override
    protected void setAll() {
        Jedis jedis = getJedis();
        try {
            // Targets getCacheName(), which is a hash key; SADD on a hash key gets a WRONGTYPE
            // error from Redis, on top of the null member.
            jedis.sadd(getCacheName(), null);
        } finally {
            jedis.close();
        }
    }
}
