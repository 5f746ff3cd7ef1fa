/*
 * Runs the shared crud checks on MySQL through DataSourcePlugin, then covers the async DAO's edge
 * cases: pending saves hide stale rows, a failed flush keeps its queue, and a failed or
 * interrupted query throws while keeping the interrupt flag. The table is dropped at the start and
 * again in finally.
 */
package org.selnorel.core.db;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.db.ds.DataSourceWrapper;
import com.alibaba.druid.pool.DruidDataSource;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import org.apache.commons.dbutils.QueryRunner;
import org.junit.jupiter.api.Test;
import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.datasource.DataSourcePlugin;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.example.storage.*;

class MySqlDaoTest {

    /**
     * Sorting the strings makes the result independent of the order rows come back in.
     */
    static String all(AbstractDao<Hero> dao) {
        return new TreeSet<>(dao.findAll().stream().map(Hero::toString).toList()).toString();
    }

    /** 同步 DAO s 直接写库；异步 DAO a 先入队：待存的可见，待删的隐藏，finishAll 写库 */
    static void crud(AbstractDao<Hero> s, AbstractDao<Hero> a) {
        s.save(s.createEntity().set(1, "a", 1));
        s.save(s.createEntity().set(2, "b", 2), s.createEntity().set(3, "c", 3));
        // Saving id 1 again replaces the row, so its level becomes 9.
        s.save(List.of(s.createEntity().set(4, "d", 4), s.createEntity().set(1, "a", 9)));
        assertEquals("[1:a:9, 2:b:2, 3:c:3, 4:d:4]", all(s));
        assertEquals("3:c:3", s.findByPrimaryKey(3L).toString());
        s.remove(s.findByPrimaryKey(2L));
        // Removing id 9, which was never saved, changes nothing.
        s.remove(s.createEntity().set(3, "", 0), s.createEntity().set(9, "", 0));
        s.remove(List.of(s.createEntity().set(4, "", 0)));
        assertEquals("[1:a:9]", all(s));
        assertNull(s.findByPrimaryKey(2L));

        a.save(a.createEntity().set(5, "e", 5));
        a.save(a.createEntity().set(6, "f", 6), a.createEntity().set(7, "g", 7));
        a.remove(List.of(a.createEntity().set(1, "", 0), a.createEntity().set(7, "", 0)));
        // The async view includes pending saves and hides pending removes before anything is
        // written.
        assertEquals("[5:e:5, 6:f:6]", all(a));
        assertEquals("5:e:5", a.findByPrimaryKey(5L).toString());
        assertNull(a.findByPrimaryKey(1L));
        assertNull(a.findByPrimaryKey(7L));
        // Before finishAll, the database still holds only the synchronous DAO's row.
        assertEquals("[1:a:9]", all(s));
        a.finishAll();
        assertEquals("[5:e:5, 6:f:6]", all(a));
        // After finishAll, the removal of id 1 and the saves of 5 and 6 are in the database.
        assertEquals("[5:e:5, 6:f:6]", all(s));
        // 移除后又保存的，入库后仍在
        a.remove(a.createEntity().set(6, "", 0));
        a.save(a.createEntity().set(6, "f", 6));
        a.finishAll();
        assertEquals("[5:e:5, 6:f:6]", all(a));
    }

    @Test
    void mysqlDao() throws Exception {
        Artifact.run(new StorageBootstrap(DataSourcePlugin::new), new String[0]);
        DataSourceWrapper ds = (DataSourceWrapper) ServerPlugins.me().getPlugin(DataSourcePlugin.class).getDataSource();
        // Checks that the configured pool size reached the Druid data source.
        assertEquals(4, ((DruidDataSource) ds.getRaw()).getMaxActive());
        QueryRunner runner = new QueryRunner(ds);
        // Dropping the table first makes existsTable start out false.
        runner.update("DROP TABLE IF EXISTS storage_hero");
        HeroMySqlDao s = new HeroMySqlDao(), a = new HeroMySqlDao();
        s.sync = true;
        assertFalse(s.existsTable());
        assertTrue(s.createTable());
        assertTrue(s.existsTable());
        try {
            crud(s, a);
            assertEquals(2, s.count());
            assertEquals("[6:f:6, 5:e:5]", s.byLevel().toString());
            // 待存的新版本已不符合条件时，不返回库中的旧行
            var n = new HeroMySqlDao() {
                Hero named(String name) {
                    // The predicate is checked against the pending version of a row as well as
                    // against database rows.
                    return resultFirst(() -> findFirst("SELECT * FROM storage_hero WHERE name = ?", name), h -> name.equals(h.name));
                }
            };
            // Id 5 is queued with name "x" while the database still has "e".
            n.save(n.createEntity().set(5, "x", 5));
            assertNull(n.named("e"));
            // 入库失败(表不存在)时待存的留到下一次 finishAll
            runner.update("DROP TABLE storage_hero");
            a.save(a.createEntity().set(8, "h", 8));
            // The flush fails because the table is gone; entity 8 stays queued.
            a.finishAll();
            // 查询失败或被中断时抛出，不当作没有数据；中断状态保留
            assertThrows(RuntimeException.class, () -> all(a));
            assertThrows(RuntimeException.class, () -> a.findByPrimaryKey(5L));
            CountDownLatch hold = new CountDownLatch(1);
            // Keeps a task running on the save pool until hold is released.
            a.saveThreadPool.execute(() -> assertDoesNotThrow(() -> hold.await()));
            Thread.currentThread().interrupt();
            assertThrows(RuntimeException.class, () -> a.findByPrimaryKey(8L));
            // Thread.interrupted also clears the flag, so the later steps run without an
            // interrupt.
            assertTrue(Thread.interrupted());
            hold.countDown();
            s.createTable();
            // The table has been recreated empty, so after this flush only 8 is present and the
            // earlier 5 and 6 are gone.
            a.finishAll();
            assertEquals("[8:h:8]", all(a));
            assertEquals("[8:h:8]", all(s));
        } finally {
            // Leaves no table behind, even when an assertion fails.
            runner.update("DROP TABLE storage_hero");
        }
    }
}
