/*
 * Boots a whole server through Artifact.run, using a mirror that merges Redis settings into the
 * config and loads JedisPlugin. It then drives JedisDao in sync and async mode, plus two
 * Redis-backed caches, against that connection. The tests share one server and database 5 but use
 * separate table names. keys() removes every i5 key both before and after the class runs.
 */
package org.selnorel.core.plugin.jedis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;
import org.selnorel.core.Artifact;
import org.selnorel.core.cache.*;
import org.selnorel.core.db.*;
import org.selnorel.core.lang.RedisScript;
import org.selnorel.core.server.*;
import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.*;
import org.selnorel.core.util.CommonUtil;
import org.yaml.snakeyaml.Yaml;

import redis.clients.jedis.Jedis;

/** A game with JedisPlugin on Redis database 5; every key it makes starts with i5. */
class RedisTest {

    /**
     * Hero serialises to a map keyed by the field numbers 1 to 3, and read expects the same
     * numbers back, with the ints as int. getIndexKey gives one unique index on name and one plain
     * index on guild. These produce key shapes such as guild:7 sets and name fields in the unique
     * hash, which the tests assert.
     */
    static class Hero implements AbstractEntity<Hero> {
        int id, guild;
        String name;
        Hero() {}
        Hero(int id, String name, int guild) { this.id = id; this.name = name; this.guild = guild; }
        public Object pk() { return id; }
        public Object write() { Map<Integer, Object> m = new HashMap<>(); m.put(1, id); m.put(2, name); m.put(3, guild); return m; }
        public Hero read(Object o) { Map m = (Map) o; id = (int) m.get(1); name = (String) m.get(2); guild = (int) m.get(3); return this; }
        public String[] getIndexKey() { return new String[] { CommonUtil.getIndex("name", ":unique:", name), CommonUtil.getIndex("guild", ":index:", guild) }; }
        public Hero deepCopy() { return new Hero(id, name, guild); }
        public Hero toSave() { return deepCopy(); }
        public Date getCreateDate() { return null; }
        public Date getModifiedDate() { return null; }
    }

    /**
     * sync sets both the mode reported by isSync and the table name, so the sync and async tests
     * never share a hash.
     */
    static class HeroDao extends JedisDao<Hero> {
        final boolean sync;
        HeroDao(boolean sync) { this.sync = sync; }
        protected boolean isSync() { return sync; }
        protected String getDBName() { return "i5db"; }
        public String getTableName() { return sync ? "i5hero" : "i5async"; }
        public Class<Hero> getEntityClass() { return Hero.class; }
        public Hero createEntity() { return new Hero(); }
        protected String getPKFieldName() { return "id"; }
    }

    static Jedis jedis() {
        return ServerPlugins.me().getPlugin(JedisPlugin.class).getJedis();
    }

    /**
     * Deletes every key matching i5* and returns the set found. The emptiness guard avoids calling
     * del with no keys.
     */
    static Set<String> keys() {
        try (Jedis j = jedis()) {
            Set<String> keys = j.keys("i5*");
            if (!keys.isEmpty()) j.del(keys.toArray(new String[0]));
            return keys;
        }
    }

    @BeforeAll
    static void start() {
        // The anonymous mirror keeps the default config and plugins, then adds host, port and
        // database 5 for Redis and loads JedisPlugin on top.
        Artifact.run(new DefaultServerBootstrap() {
            public ServerMirror getServerMirror() {
                return new DefaultServerMirror() {
                    public void config(ServerConfig config) {
                        super.config(config);
                        config.merge(new Yaml().load("plugins: {jedis: {host: 127.0.0.1, port: 6379, database: 5}}"));
                    }
                    public ServerPlugins plugin(ServerPlugins plugins) {
                        return super.plugin(plugins).load(new JedisPlugin());
                    }
                };
            }
        }, new String[] { "rootPackage=org.selnorel.core.plugin.jedis" });
        // Clears keys left by an earlier run before any test starts.
        keys();
    }

    @AfterAll
    static void clean() {
        keys();
    }

    @Test
    void pluginConnectsAndLoadsScripts() {
        try (Jedis j = jedis()) {
            // getDB shows that the database setting reached the pooled connection.
            assertEquals(5, j.getDB());
            // An index lookup on a table that does not exist must return empty rather than fail.
            assertTrue(RedisScript.getByIndex(j, "i5x", "i5x:index:all:").isEmpty());
        }
    }

    @Test
    void syncDao() {
        HeroDao dao = new HeroDao(true);
        Hero a = new Hero(1, "a", 7), b = new Hero(2, "b", 7), c = new Hero(3, "c", 8);
        dao.save(a);
        dao.save(b, c);
        // Moving a from guild 7 to guild 8 and saving again must move its index entry, so guild:7
        // ends up holding only b.
        a.guild = 8;
        dao.save(List.of(a));
        assertEquals(3, dao.findAll().size());
        assertEquals("b", dao.findByPrimaryKey(2).name);
        assertEquals(8, dao.findByPrimaryKey(1).guild);
        try (Jedis j = jedis()) {
            // The exact layout is the data hash, the all-index set, one set for each guild value,
            // the unique-index hash, and a database-level index key. After all three heroes are
            // removed, none of these keys may remain.
            assertEquals(Set.of("i5hero", "i5hero:index:all:", "i5hero:index:guild:7", "i5hero:index:guild:8", "i5hero:unique:", "i5db_index_value"), j.keys("i5*"));
            assertEquals(1, j.scard("i5hero:index:guild:7"));
            dao.remove(a);
            dao.remove(b);
            dao.remove(List.of(c));
            assertTrue(dao.findAll().isEmpty());
            assertNull(dao.findByPrimaryKey(2));
            assertEquals(Set.of(), j.keys("i5*"));
        }
    }

    @Test
    void asyncDaoWritesAtFinishAll() {
        // In async mode, saves are held in memory and read back from there; nothing reaches Redis
        // until finishAll.
        HeroDao dao = new HeroDao(false);
        dao.save(new Hero(1, "a", 7), new Hero(2, "b", 7));
        dao.save(new Hero(3, "c", 7));
        assertEquals("c", dao.findByPrimaryKey(3).name);
        try (Jedis j = jedis()) {
            assertFalse(j.exists("i5async"));
            dao.finishAll();
            assertEquals(3, dao.findAll().size());
            assertEquals(3, j.hlen("i5async"));
            // A removal made after finishAll hides the row at once, but the hash keeps 3 entries
            // until shutdown writes the removal.
            dao.remove(dao.findByPrimaryKey(1));
            assertNull(dao.findByPrimaryKey(1));
            assertEquals(3, j.hlen("i5async"));
            dao.shutdown();
            // After shutdown the guild 7 index holds 2 members, which shows the pending removal of
            // hero 1 was written.
            assertEquals(2, j.scard("i5async:index:guild:7"));
        }
    }

    @Test
    void structRedisCache() {
        // The cache needs only a Jedis source. The table name and database name set its keys, and
        // the supplier builds a Hero for each value it reads.
        StructRedisCache<Object, Hero> cache = new StructRedisCache<>() {
            protected Jedis getJedis() { return jedis(); }
        };
        cache.setTableName("i5cache");
        cache.setDBName("i5db");
        cache.setSupplier(Hero::new);
        assertTrue(cache.getAllOrFunction(List::of).isEmpty());
        cache.put(1, new Hero(1, "a", 7));
        cache.put(2, new Hero(2, "b", 7));
        // Putting key 1 again with a new name and guild replaces its index entries, so name a no
        // longer resolves and guild 7 holds only hero 2.
        cache.put(1, new Hero(1, "a2", 8));
        assertEquals("a2", cache.get(1).name);
        assertEquals(2, cache.getFirst("name", "b").id);
        assertNull(cache.getFirst("name", "a"));
        assertEquals(1, cache.getList("guild", 7).size());
        assertEquals(2, cache.getAll().size());
        cache.remove(2);
        assertNull(cache.get(2));
        assertNull(cache.getFirst("name", "b"));
        assertTrue(cache.getList("guild", 7).isEmpty());
        // misses leave markers that read back as empty
        assertNull(cache.getOrFunction(9, k -> null));
        assertNull(cache.getFirstOrFunction("name", v -> null, "z"));
        assertTrue(cache.getListOrFunction("guild", v -> List.of(), 9).isEmpty());
        assertEquals(1, cache.getAllOrFunction(List::of).size());
        try (Jedis j = jedis()) {
            assertTrue(j.hexists("i5cache:unique:", "name:z"));
            assertEquals(1, j.scard("i5cache:index:guild:9"));
            assertEquals(2, j.scard("i5cache:index:all:"));
            assertEquals(2, j.hlen("i5cache"));
        }
        assertNull(cache.get(9));
        assertNull(cache.getFirst("name", "z"));
        assertTrue(cache.getList("guild", 9).isEmpty());
        assertEquals(1, cache.getAll().size());
        // loaders fill it
        assertEquals("e", cache.getOrFunction(5, k -> new Hero(5, "e", 3)).name);
        cache.getListOrFunction("guild", v -> List.of(new CacheEntry<>(6, new Hero(6, "f", 4))), 4);
        cache.getFirstOrFunction("name", v -> new CacheEntry<>(7, new Hero(7, "g", 4)), "g");
        assertEquals(5, cache.get(5).id);
        assertEquals(2, cache.getList("guild", 4).size());
        assertEquals(6, cache.getFirst("name", "f").id);
        // There are four live rows, 1, 5, 6 and 7; markers are not counted.
        assertEquals(4, cache.getAll().size());
    }

    @Test
    void simpleRedisCache() {
        // Only the Jedis source and the cache name are supplied; the name sets the prefix of every
        // key the cache uses.
        SimpleRedisCache cache = new SimpleRedisCache() {
            protected Jedis getJedis() { return jedis(); }
            protected String getCacheName() { return "i5simple"; }
        };
        cache.put("a", "1");
        cache.put("b", "2");
        assertEquals("1", cache.get("a"));
        assertEquals(Set.of("1", "2"), new HashSet<>(cache.getAll()));
        cache.remove("a");
        assertEquals(Map.of("b", "2"), cache.getAllCache());
        cache.clear();
        assertTrue(cache.getAllCache().isEmpty());
        // misses leave markers outside the cache's hash
        assertNull(cache.getOrFunction("x", k -> null));
        assertTrue(cache.getAllOrFunction(List::of).isEmpty());
        try (Jedis j = jedis()) {
            // The miss for x is recorded under i5simple:miss, and the empty getAll leaves a member
            // in i5simple:all; getAllCache shows neither of them.
            assertTrue(j.hexists("i5simple:miss", "x") && j.sismember("i5simple:all", ""));
        }
    }
}
