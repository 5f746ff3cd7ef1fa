/*
 * Checks that the FastJson-backed IJson round-trips a bean with an int, a non-ASCII string and a
 * list, and that SnowflakeFactory yields 10000 strictly increasing, distinct ids.
 */
package org.selnorel.core.context;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.lang.Snowflake;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.selnorel.core.context.id.SnowflakeFactory;
import org.selnorel.core.context.json.*;

class JsonIdTest {

    /**
     * A plain bean with public getters and setters for the JSON round trip.
     */
    public static class Bean {
        private int id;
        private String name;
        private List<String> tags;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
    }

    @Test
    void fastJsonRoundTripsABean() {
        Bean bean = new Bean();
        bean.setId(7);
        bean.setName("名字");
        bean.setTags(Arrays.asList("a", "b"));
        IJson json = new FastJsonFactory().getJson();
        String text = json.toJson(bean);
        Bean back = json.parse(text, Bean.class);
        // One assertion compares all three fields, with the JSON text as the failure message.
        assertEquals(List.of(7, "名字", List.of("a", "b")), List.of(back.getId(), back.getName(), back.getTags()), text);
    }

    @Test
    void snowflakeIdsIncreaseAndAreUnique() {
        // Worker id 1 and datacenter id 1.
        SnowflakeFactory factory = new SnowflakeFactory(new Snowflake(1, 1));
        long last = 0;
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < 10000; i++) {
            long id = (Long) factory.getId();
            // Each id must be larger than the one before and not already seen.
            assertTrue(id > last && ids.add(id));
            last = id;
        }
    }
}
