/*
 * A semaphore connects the demo to the storage flushes: StoragePlugin gets the semaphore's release
 * as its callback, and main drains the permits after saving and then acquires one, so it resumes
 * only after a flush that came after the saves.
 */
package org.selnorel.example.storage;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.concurrent.Semaphore;

import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.datasource.DataSourcePlugin;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.plugin.mongo.MongoPlugin;
import org.selnorel.core.plugin.storage.StoragePlugin;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;

/**
 * 存储示例：在 127.0.0.1:17301 启动 MongoDB 的替身 mongo-java-server(内存)，以 DataSourcePlugin、MongoPlugin、
 * StoragePlugin 启动游戏服，经 IoC 取得两个 DAO 异步保存英雄，等定时任务入库后打印库中的数据；
 * 最后移除它们并退出，关闭钩子停止 StoragePlugin 时把这些移除写库
 */
public class StorageDemo {

    public static void main(String[] args) throws Exception {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        // The in-memory server is bound before Artifact.run, so it is already listening when the
        // plugins start.
        mongoServer.bind("127.0.0.1", 17301);
        Semaphore flushes = new Semaphore(0);
        Artifact.run(new StorageBootstrap(DataSourcePlugin::new, MongoPlugin::new,
                () -> new StoragePlugin(flushes::release)), args);
        IocPlugin ioc = ServerPlugins.me().getPlugin(IocPlugin.class);
        HeroMySqlDao mysql = ioc.getService(HeroMySqlDao.class);
        HeroMongoDao mongo = ioc.getService(HeroMongoDao.class);
        // Entities come from each DAO's createEntity, so the heroes saved through the Mongo DAO
        // are MongoHero objects.
        Hero arthur = mysql.createEntity().set(1, "arthur", 30);
        Hero merlin = mysql.createEntity().set(2, "merlin", 50);
        // Both DAOs keep their sync field at the default false, so these saves are only queued
        // until the next flush.
        mysql.save(arthur, merlin);
        Hero lancelot = mongo.createEntity().set(3, "lancelot", 40);
        mongo.save(lancelot);
        // 保存之后才开始等：之前的定时任务不算，等的是把这些保存入库的那一次
        flushes.drainPermits();
        System.out.println("pending: mysql " + mysql.findAll() + ", mongo " + mongo.findAll());
        // Blocks until the callback runs once more after the drain above.
        flushes.acquire();
        System.out.println("lastStorageDate " + ServerContext.me().getAttribute().get("lastStorageDate"));
        // findAll 在各自 DAO 的保存线程上排在本次入库之后执行；byLevel 与 count 直接查库
        System.out.println("stored: mysql " + mysql.findAll() + ", by level " + mysql.byLevel()
                + ", rows " + mysql.count() + "; mongo " + mongo.findAll());
        mysql.remove(arthur, merlin);
        mongo.remove(lancelot);
        // System.exit instead of returning, so the shutdown hooks run and stop the plugins.
        System.exit(0);
    }
}
