/*
 * Round-trips values through ProtostuffUtil.serialize and deserialize: an Object array holding a
 * null, a self-referencing bean with a map and a list, and a list with mixed element types.
 */
package org.selnorel.core.util.protostuff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProtostuffUtilTest {

    /**
     * Bean reaches its own type through children, so the schema must handle recursion. scores
     * starts as an empty HashMap.
     */
    static class Bean {
        int id;
        String name;
        Map<String, Long> scores = new HashMap<>();
        List<Bean> children;
    }

    @Test
    void arrayKeepsNullElementsInPlace() {
        Object[] array = new Object[] { null, "abc" };
        // The null at index 0 must come back at index 0 rather than letting "abc" shift down.
        assertArrayEquals(array, ProtostuffUtil.deserialize(ProtostuffUtil.serialize(array), Object[].class));
    }

    @Test
    void beanAndListRoundTrip() {
        Bean child = new Bean();
        child.name = "c";
        Bean bean = new Bean();
        bean.id = -5;
        bean.name = "名";
        bean.scores.put("a", 1L << 40);
        bean.children = new ArrayList<>(Arrays.asList(child));
        Bean back = ProtostuffUtil.deserialize(ProtostuffUtil.serialize(bean), Bean.class);
        // The child's unset children field comes back null. The score 1L << 40 checks a value
        // beyond int range.
        assertEquals(Arrays.asList(-5, "名", bean.scores, "c", null), Arrays.asList(back.id, back.name, back.scores,
                back.children.get(0).name, back.children.get(0).children));

        List<Object> list = new ArrayList<>(Arrays.asList(1, "b", null, 2.5, Arrays.asList(3L)));
        // The mixed list holds an int, a string, a null, a double and a nested list, and must
        // deserialize into an equal List.
        assertEquals(list, ProtostuffUtil.deserialize(ProtostuffUtil.serialize(list), List.class));
    }
}
