/*
 * Checks LocalCache's unique and non-unique indexes as entries are added, changed and removed,
 * then checks the get-or-load methods on LocalCache, SimpleLocalCache and NoCache.
 */
package org.selnorel.core.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.selnorel.example.storage.Hero;

class LocalCacheTest {

    /** name 唯一索引，level 非唯一索引 */
    static class Heroes extends LocalCache<Long, Hero> {
        @Override
        protected CacheIndex[] getIndexKey(Hero h) {
            // The name index is unique and the level index is not, so the test can check both
            // behaviours from one entity type.
            return new CacheIndex[]{new CacheIndex(true, "name", h.name), new CacheIndex(false, "level", h.level)};
        }
    }

    @Test
    void indexes() {
        Heroes c = new Heroes();
        // a and b share name "a" and level 1, so they collide on the unique index.
        Hero a = new Hero().set(1, "a", 1), b = new Hero().set(2, "a", 1), x = new Hero().set(3, "x", 2);
        c.put(1L, a);
        c.put(2L, b);
        c.put(3L, x);
        // With a duplicate unique key, the first entry put keeps the key; b does not take it over.
        assertSame(a, c.getFirst("name", "a"));
        // Non-unique lookups return entries in insertion order.
        assertEquals(List.of(a, b), c.getList("level", 1));
        b.set(2, "b", 2);
        // Putting the same key again with changed fields moves the entry out of its old index
        // buckets and into new ones.
        c.put(2L, b);
        assertSame(a, c.getFirst("name", "a"));
        assertSame(b, c.getFirst("name", "b"));
        assertEquals(List.of(a), c.getList("level", 1));
        // b joins level 2 after x, so re-indexing appends it to the end of the bucket.
        assertEquals(List.of(x, b), c.getList("level", 2));
        c.remove(1L);
        assertNull(c.getFirst("name", "a"));
        assertEquals(List.of(), c.getList("level", 1));
        // Only x and b remain after removing key 1.
        assertEquals(2, c.getAll().size());
    }

    @Test
    void loaders() {
        Heroes c = new Heroes();
        Hero a = new Hero().set(1, "a", 1), b = new Hero().set(2, "b", 5);
        // On a miss the loader's value is returned and cached; the next line's loader returns
        // null, yet a still comes back.
        assertSame(a, c.getOrFunction(1L, k -> a));
        assertSame(a, c.getOrFunction(1L, k -> null));
        // Loads an entry by index value and stores it under its key 2, which get then finds.
        assertSame(b, c.getFirstOrFunction("name", v -> new CacheEntry<>(2L, b), "b"));
        assertSame(b, c.get(2L));
        // b is already indexed at level 5, so the null loader does not empty the result.
        assertEquals(List.of(b), c.getListOrFunction("level", v -> null, 5));
        assertEquals(List.of(a), c.getListOrFunction("level", v -> List.of(new CacheEntry<>(1L, a)), 1));
        // The cache already holds a and b, so a null loader result still gives 2.
        assertEquals(2, c.getAllOrFunction(() -> null).size());

        SimpleLocalCache<Long, Hero> simple = new SimpleLocalCache<>();
        assertNull(simple.getOrFunction(2L, k -> null));
        // An empty loader result does not count as loaded: the next call runs its loader and
        // caches a.
        assertTrue(simple.getAllOrFunction(List::of).isEmpty());
        assertEquals(List.of(a), simple.getAllOrFunction(() -> List.of(new CacheEntry<>(1L, a))));
        // Once loaded, the list is kept even though this loader returns null.
        assertEquals(List.of(a), simple.getAllOrFunction(() -> null));
        assertSame(b, simple.getOrFunction(2L, k -> b));
        assertSame(b, simple.get(2L));
        // SimpleLocalCache has no indexes, so an index lookup throws.
        assertThrows(RuntimeException.class, () -> simple.getFirst("name", "b"));

        // NoCache passes loader values through but stores nothing, so later reads come back empty.
        AbstractCache<Long, Hero> none = NoCache.me();
        assertSame(a, none.getOrFunction(1L, k -> a));
        assertNull(none.get(1L));
        assertEquals(List.of(b), none.getAllOrFunction(() -> List.of(new CacheEntry<>(2L, b))));
        assertTrue(none.getAll().isEmpty());
    }
}
