/*
 * Exercises the static helpers. ParseUtil turns config strings into numbers, arrays, maps and
 * typed objects. NumUtil sets bit flags, ProtocolUtil and CommonUtil build ids, keys and bytes,
 * ClassUtil checks types by class name, and LogicUtil raises coded errors and maps throwables to
 * codes.
 */
package org.selnorel.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import org.selnorel.core.exception.*;

class UtilTest {

    @Test
    void parseUtilReadsConfigStrings() {
        // An empty string parses to 0, but non-numeric text throws.
        assertEquals(0, ParseUtil.ParseInt(""));
        assertEquals(-12, ParseUtil.ParseInt("-12"));
        assertThrows(NumberFormatException.class, () -> ParseUtil.ParseInt("x"));
        // '#' separates the elements of a row and '|' separates rows, so "1#2|3" gives
        // {{1,2},{3}}.
        assertArrayEquals(new int[] { 1, 2 }, ParseUtil.ParseIntArray("1#2"));
        assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, ParseUtil.ParseIntsArray("1#2|3"));
        assertEquals("", ParseUtil.ParseStr(null));
        assertArrayEquals(new String[][] { { "a", "b" }, { "c" } }, ParseUtil.ParseStrsArray("a#b|c"));
        // The first argument names the key and value types, and entries are written as key=value
        // separated by commas.
        assertEquals(Map.of(1, "a", 2, "b"), ParseUtil.ParseHashMap("Integer, String", "1=a,2=b"));
        // ParseObject takes a Java type spelling. Collection elements are split on '|', and an
        // int[] map value is split again on '#'.
        assertEquals(List.of(1, 2), ParseUtil.ParseObject("ArrayList<Integer>", "1|2"));
        Map<?, ?> map = (Map<?, ?>) ParseUtil.ParseObject("HashMap<String,int[]>", "k=1#2");
        assertArrayEquals(new int[] { 1, 2 }, (int[]) map.get("k"));
        assertArrayEquals(new String[] { "x", "y" }, (String[]) ParseUtil.ParseObject("String[]", "x#y"));
        // The primitive type name "long" is not handled and yields null.
        assertNull(ParseUtil.ParseObject("long", "1"));
    }

    @Test
    void flagsCommandIdsKeysAndTypes() {
        // Flags are bit indexes. Setting bits 40 and 3, then resetting 3, leaves exactly 1L << 40.
        long flags = NumUtil.setLongFlag(NumUtil.setLongFlag(0L, 40), 3);
        assertTrue(NumUtil.checkLongFlag(flags, 40));
        flags = NumUtil.resetLongFlag(flags, 3);
        assertEquals(1L << 40, flags);
        // Bit 31 is the int sign bit, and resetting it brings the value back to 0.
        int f = NumUtil.setIntFlag(0, 31);
        assertTrue(NumUtil.checkIntFlag(f, 31) && !NumUtil.checkIntFlag(f, 30));
        assertEquals(0, NumUtil.resetIntFlag(f, 31));
        // 65538 = 1 × 65536 + 2, so the first argument fills the high 16 bits and the second the
        // low bits.
        assertEquals(65538, ProtocolUtil.getCommandId(1, 2));
        assertEquals("pt1|2", CommonUtil.getIndex("p", "t", 1, 2));
        // 258 = 0x0102 is written as four big-endian bytes. -2L becomes eight two's-complement
        // bytes.
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, CommonUtil.toBytes(258));
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -2 }, CommonUtil.toBytes(-2L));
        assertArrayEquals("名".getBytes(java.nio.charset.StandardCharsets.UTF_8), CommonUtil.toBytes("名"));
        // A double is not converted and gives null.
        assertNull(CommonUtil.toBytes(1.0));
        assertTrue(ClassUtil.isMap("java.util.TreeMap") && !ClassUtil.isMap("java.util.ArrayList"));
        // An unknown class name returns false rather than throwing.
        assertTrue(ClassUtil.isCollection("java.util.HashSet") && !ClassUtil.isCollection("no.Such"));
    }

    @Test
    void logicUtilThrowsOnTrueAndMapsErrorCodes() {
        // isTrue throws only when its condition is true. The exception then carries the given code
        // and message.
        LogicUtil.isTrue(404, false);
        AbstractLogicException e = assertThrows(LogicDevException.class, () -> LogicUtil.isTrue(404, "no", true));
        assertEquals(404, e.getCode());
        assertEquals("no", e.getMessage());
        // A logic exception maps to its own code. Any other throwable maps to 500 and is passed
        // once to the optional callback, which may be null.
        assertEquals(404, LogicUtil.getErrorCode(e, null));
        List<Throwable> seen = new ArrayList<>();
        RuntimeException other = new IllegalStateException();
        assertEquals(500, LogicUtil.getErrorCode(other, seen::add));
        assertEquals(List.of(other), seen);
        assertEquals(500, LogicUtil.getErrorCode(other, null));
    }
}
