/*
 * Checks that SkipList keeps unique values in ascending order through insert and delete, and that
 * StrPlus joins values until it is ended.
 */
package org.selnorel.core.lang;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void skipListKeepsUniqueValuesInOrder() {
        SkipList<Integer> list = new SkipList<>();
        assertEquals("{}", list.toString());
        // 3 is inserted twice but kept once, and -2 goes to the front.
        for (int v : new int[] { 5, 1, 9, 3, 3, -2 }) {
            list.insert(v);
        }
        assertEquals("{-2,1,3,5,9}", list.toString());
        assertTrue(list.contains(3) && list.contains(9) && !list.contains(4));
        list.delete(3);
        // Deleting 4, which is absent, changes nothing.
        list.delete(4);
        list.delete(-2);
        assertEquals("{1,5,9}", list.toString());
        assertFalse(list.contains(3));
    }

    @Test
    void strPlusJoinsUntilEnded() {
        // a appends one value and as appends several; a null is rendered as "null".
        StrPlus plus = StrPlus.b("a", 1).a('x').as(2, null);
        assertEquals("a1x2null", plus.e());
        // After e, further appends are ignored and e returns an empty string.
        assertEquals("", plus.a("late").e());
    }
}
