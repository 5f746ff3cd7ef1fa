package org.selnorel.core.util.protostuff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ProtostuffUtilTest {

    @Test
    void arrayKeepsNullElementsInPlace() {
        Object[] array = new Object[] { null, "abc" };
        assertArrayEquals(array, ProtostuffUtil.deserialize(ProtostuffUtil.serialize(array), Object[].class));
    }
}
