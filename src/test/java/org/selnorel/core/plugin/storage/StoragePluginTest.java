/*
 * Starts an in-memory MongoDB on port 17301 and uses a MariaDB test database on 3306, then boots
 * the storage example with the data source, Mongo and storage plugins. A hero saved through each
 * DAO must reach both stores after the timed flush. Removals queued afterwards must be written by
 * the time the server stops. The latch is counted down by the callback given to StoragePlugin.
 */
package org.selnorel.core.plugin.storage;

import static org.junit.jupiter.api.Assertions.*;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.datasource.DataSourcePlugin;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.plugin.mongo.MongoPlugin;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.example.storage.*;

class StoragePluginTest {

    @Test
    void storage() throws Exception {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 17301);
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
            // Dropping the table first means existsTable at 861 shows that startup created it.
            c.createStatement().execute("DROP TABLE IF EXISTS storage_hero");
            CountDownLatch flushed = new CountDownLatch(1);
            StorageBootstrap server = new StorageBootstrap(DataSourcePlugin::new, MongoPlugin::new,
                    () -> new StoragePlugin(flushed::countDown));
            Artifact.run(server, new String[0]);
            IocPlugin ioc = ServerPlugins.me().getPlugin(IocPlugin.class);
            HeroMySqlDao my = ioc.getService(HeroMySqlDao.class);
            HeroMongoDao mongo = ioc.getService(HeroMongoDao.class);
            assertTrue(my.existsTable() && mongo.existsTable());
            my.save(my.createEntity().set(1, "a", 1));
            mongo.save(mongo.createEntity().set(1, "a", 1));
            // 定时任务：finishAll 把待存的排入各 DAO 的保存线程后回调；轮询库直到写入
            assertTrue(flushed.await(5, TimeUnit.SECONDS));
            // The flush records its time under lastStorageDate in the server context.
            assertNotNull(ServerContext.me().getAttribute().get("lastStorageDate"));
            // The writes can land after the callback, so this polls for up to 10 seconds; Mongo is
            // read through a new HeroMongoDao instance.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && (my.count() != 1 || new HeroMongoDao().findAll().isEmpty());) {
                Thread.sleep(100);
            }
            assertEquals(1, my.count());
            assertEquals("[1:a:1]", new HeroMongoDao().findAll().toString());
            // 停止时写入待删的
            my.remove(my.createEntity().set(1, "", 0));
            mongo.remove(mongo.createEntity().set(1, "", 0));
            // The counts are checked right after stop, so stop must have written the pending
            // removals before it returns.
            server.stop();
            assertEquals(0, my.count());
            assertEquals("[]", new HeroMongoDao().findAll().toString());
            // Dropped at the end so the next run starts with no table.
            c.createStatement().execute("DROP TABLE storage_hero");
        }
    }
}
