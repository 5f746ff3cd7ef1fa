/*
 * Builds a Hutool MongoDS from the plugins.mongo config section at start. getMongoDatabase opens
 * the database named by that section's name key on each call, and stop closes nothing.
 */
package org.selnorel.core.plugin.mongo;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.nosql.mongo.MongoDS;
import cn.hutool.setting.Setting;

import com.mongodb.client.MongoDatabase;

import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;

public class MongoPlugin extends AbstractPlugin {

    private MongoDS mongoDS = null;
    private String name;
    @Override
    public boolean start() {
        Map mongo =  ServerConfig.me().deepGet("plugins.mongo");
        Setting setting = new Setting();
        mongo.forEach((k,v)->{
            setting.put(k.toString(),v.toString());
        });
        // 不经 MongoFactory：它的关闭钩子会与服务器的关闭钩子同时运行，在 StoragePlugin 停止时最后一次入库前关掉连接
        mongoDS= new MongoDS(setting);
        // Read from the raw map, so it stays null when the key is absent.
        name = MapUtil.getStr(mongo,"name");
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    public MongoDatabase getMongoDatabase(){
        return mongoDS.getDb(name);
    }
}
