/*
 * Builds a Hutool Redis data source from the plugins.jedis config section at start and hands one
 * of its connections to RedisScript. getJedis asks the data source for a connection on each call,
 * and stop releases nothing.
 */
package org.selnorel.core.plugin.jedis;

import cn.hutool.db.nosql.redis.RedisDS;
import cn.hutool.setting.Setting;

import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.lang.RedisScript;
import org.selnorel.core.server.ServerConfig;

import redis.clients.jedis.Jedis;

public class JedisPlugin extends AbstractPlugin {

    private RedisDS redisDS;

    @Override
    public boolean start() {
        Map jedis =  ServerConfig.me().deepGet("plugins.jedis");
        Setting setting = new Setting();
        // Setting holds strings, so every key and value is stringified.
        jedis.forEach((k,v)->{
            setting.put(k.toString(),v.toString());
        });
        redisDS = new RedisDS(setting,null);
        RedisScript.init(redisDS.getJedis());

        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    public Jedis getJedis(){
        return redisDS.getJedis();
    }
}
