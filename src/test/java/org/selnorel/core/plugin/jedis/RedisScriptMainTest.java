/*
 * Seeds one row of table t_test in a local Redis on database 0, along with its index set and its
 * index-hash entry, and then runs RedisScript.main. Afterwards del must remove zero of the three
 * keys, which shows main cleared the row and all its index data.
 */
package org.selnorel.core.plugin.jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.selnorel.core.lang.RedisScript;

import redis.clients.jedis.Jedis;

class RedisScriptMainTest {

    /** main removes primary key "1" of table t_test (database 0) with its indexes. */
    @Test
    void mainRemovesTestRow() {
        try (Jedis j = new Jedis("127.0.0.1", 6379)) {
            j.hset("t_test", "1", "x");
            j.sadd("t_test:index:all:", "1");
            // The index hash maps the row key t_test:1 to a JSON list of the row's index names.
            j.hset("t_index_hash", "t_test:1", "[\"all:index:\"]");
            RedisScript.main(new String[0]);
            assertEquals(0, j.del("t_test", "t_test:index:all:", "t_index_hash"));
        }
    }
}
