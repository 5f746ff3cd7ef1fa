/*
 * Defines the one-byte tags that mark each value kind in the binary format, plus sub-type tags
 * that fold a small number into the tag itself for ints, strings, maps and collections.
 * NetworkByteBuff looks up the map and collection tables by size when writing and by tag when
 * reading, so each table must stay one-to-one in both directions. The base tags use 0 to 22 and
 * the sub-types use 29 to 127. Because these ranges do not overlap, a reader can tell the kind of
 * value from its first byte alone.
 */
package org.selnorel.core.context.bytebuf;

import java.nio.charset.Charset;

import org.selnorel.core.lang.DuplexMap;

public class ProxyContent {

    /**
     * These base tags run from 0 to 22 and must not collide with any sub-type byte in the tables
     * below, which start at 29.
     */
    public static final byte BYTE = 0;

    public static final byte SHORT_16 = 1;

    public static final byte SHORT_8 = 2;

    public static final byte INT_32 = 3;

    public static final byte INT_16 = 4;

    public static final byte INT_8 = 5;

    public static final byte LONG_64 = 6;

    public static final byte LONG_32 = 7;

    public static final byte LONG_16 = 8;

    public static final byte LONG_8 = 9;

    public static final byte FLOAT = 10;

    public static final byte DOUBLE_64 = 11;

    public static final byte DOUBLE_32 = 12;

    public static final byte NULL = 13;

    public static final byte TRUE = 14;

    public static final byte FALSE = 15;

    public static final byte DATE = 16;

    public static final byte STRING = 17;

    /**
     * Generic map tag, followed by an int size; it is used whenever MAP_SUB_TYPE has no entry for
     * the size, i.e. above 16 entries.
     */
    public static final byte MAP = 18;

    /**
     * Generic collection tag, followed by an int size; it is used whenever COLLECTION_SUB_TYPE has
     * no entry for the size, i.e. above 16 elements.
     */
    public static final byte COLLECTION = 19;

    public static final byte ISERIALIZABLE = 20;

    public static final byte ENUM = 21;

    public static final byte ARRAY = 22;

    /**
     * Keys -1 to 32 map to tags 29 to 62.
     */
    public static final DuplexMap<Integer, Byte> INT_SUB_TYPE = new DuplexMap<>();

    /**
     * Keys 0 to 30 map to tags 63 to 93.
     */
    public static final DuplexMap<Integer, Byte> STRING_SUB_TYPE = new DuplexMap<>();

    /**
     * Map sizes 0 to 16 map to tags 94 to 110; writeMap looks a tag up by size, and readMap looks
     * a size up by tag.
     */
    public static final DuplexMap<Integer, Byte> MAP_SUB_TYPE = new DuplexMap<>();

    /**
     * Collection sizes 0 to 16 map to tags 111 to 127, so every sub-type tag stays a positive
     * byte.
     */
    public static final DuplexMap<Integer, Byte> COLLECTION_SUB_TYPE = new DuplexMap<>();

    static {
        //int
        INT_SUB_TYPE.put(-1, (byte) 29);
        // Each tag is the key plus 30; for example, key 5 becomes tag 35 and key -1 becomes tag
        // 29.
        INT_SUB_TYPE.put(0, (byte) 30);
        INT_SUB_TYPE.put(1, (byte) 31);
        INT_SUB_TYPE.put(2, (byte) 32);
        INT_SUB_TYPE.put(3, (byte) 33);
        INT_SUB_TYPE.put(4, (byte) 34);
        INT_SUB_TYPE.put(5, (byte) 35);
        INT_SUB_TYPE.put(6, (byte) 36);
        INT_SUB_TYPE.put(7, (byte) 37);
        INT_SUB_TYPE.put(8, (byte) 38);
        INT_SUB_TYPE.put(9, (byte) 39);
        INT_SUB_TYPE.put(10, (byte) 40);
        INT_SUB_TYPE.put(11, (byte) 41);
        INT_SUB_TYPE.put(12, (byte) 42);
        INT_SUB_TYPE.put(13, (byte) 43);
        INT_SUB_TYPE.put(14, (byte) 44);
        INT_SUB_TYPE.put(15, (byte) 45);
        INT_SUB_TYPE.put(16, (byte) 46);
        INT_SUB_TYPE.put(17, (byte) 47);
        INT_SUB_TYPE.put(18, (byte) 48);
        INT_SUB_TYPE.put(19, (byte) 49);
        INT_SUB_TYPE.put(20, (byte) 50);
        INT_SUB_TYPE.put(21, (byte) 51);
        INT_SUB_TYPE.put(22, (byte) 52);
        INT_SUB_TYPE.put(23, (byte) 53);
        INT_SUB_TYPE.put(24, (byte) 54);
        INT_SUB_TYPE.put(25, (byte) 55);
        INT_SUB_TYPE.put(26, (byte) 56);
        INT_SUB_TYPE.put(27, (byte) 57);
        INT_SUB_TYPE.put(28, (byte) 58);
        INT_SUB_TYPE.put(29, (byte) 59);
        INT_SUB_TYPE.put(30, (byte) 60);
        INT_SUB_TYPE.put(31, (byte) 61);
        INT_SUB_TYPE.put(32, (byte) 62);
        //String
        STRING_SUB_TYPE.put(0, (byte) 63);
        // Each tag is the key plus 63; for example, key 10 becomes tag 73.
        STRING_SUB_TYPE.put(1, (byte) 64);
        STRING_SUB_TYPE.put(2, (byte) 65);
        STRING_SUB_TYPE.put(3, (byte) 66);
        STRING_SUB_TYPE.put(4, (byte) 67);
        STRING_SUB_TYPE.put(5, (byte) 68);
        STRING_SUB_TYPE.put(6, (byte) 69);
        STRING_SUB_TYPE.put(7, (byte) 70);
        STRING_SUB_TYPE.put(8, (byte) 71);
        STRING_SUB_TYPE.put(9, (byte) 72);
        STRING_SUB_TYPE.put(10, (byte) 73);
        STRING_SUB_TYPE.put(11, (byte) 74);
        STRING_SUB_TYPE.put(12, (byte) 75);
        STRING_SUB_TYPE.put(13, (byte) 76);
        STRING_SUB_TYPE.put(14, (byte) 77);
        STRING_SUB_TYPE.put(15, (byte) 78);
        STRING_SUB_TYPE.put(16, (byte) 79);
        STRING_SUB_TYPE.put(17, (byte) 80);
        STRING_SUB_TYPE.put(18, (byte) 81);
        STRING_SUB_TYPE.put(19, (byte) 82);
        STRING_SUB_TYPE.put(20, (byte) 83);
        STRING_SUB_TYPE.put(21, (byte) 84);
        STRING_SUB_TYPE.put(22, (byte) 85);
        STRING_SUB_TYPE.put(23, (byte) 86);
        STRING_SUB_TYPE.put(24, (byte) 87);
        STRING_SUB_TYPE.put(25, (byte) 88);
        STRING_SUB_TYPE.put(26, (byte) 89);
        STRING_SUB_TYPE.put(27, (byte) 90);
        STRING_SUB_TYPE.put(28, (byte) 91);
        STRING_SUB_TYPE.put(29, (byte) 92);
        STRING_SUB_TYPE.put(30, (byte) 93);

        //map
        MAP_SUB_TYPE.put(0, (byte) 94);
        // Each tag is the size plus 94; a 3-entry map is tagged 97.
        MAP_SUB_TYPE.put(1, (byte) 95);
        MAP_SUB_TYPE.put(2, (byte) 96);
        MAP_SUB_TYPE.put(3, (byte) 97);
        MAP_SUB_TYPE.put(4, (byte) 98);
        MAP_SUB_TYPE.put(5, (byte) 99);
        MAP_SUB_TYPE.put(6, (byte) 100);
        MAP_SUB_TYPE.put(7, (byte) 101);
        MAP_SUB_TYPE.put(8, (byte) 102);
        MAP_SUB_TYPE.put(9, (byte) 103);
        MAP_SUB_TYPE.put(10, (byte) 104);
        MAP_SUB_TYPE.put(11, (byte) 105);
        MAP_SUB_TYPE.put(12, (byte) 106);
        MAP_SUB_TYPE.put(13, (byte) 107);
        MAP_SUB_TYPE.put(14, (byte) 108);
        MAP_SUB_TYPE.put(15, (byte) 109);
        MAP_SUB_TYPE.put(16, (byte) 110);

        //list
        COLLECTION_SUB_TYPE.put(0, (byte) 111);
        // Each tag is the size plus 111; an empty collection is tagged 111.
        COLLECTION_SUB_TYPE.put(1, (byte) 112);
        COLLECTION_SUB_TYPE.put(2, (byte) 113);
        COLLECTION_SUB_TYPE.put(3, (byte) 114);
        COLLECTION_SUB_TYPE.put(4, (byte) 115);
        COLLECTION_SUB_TYPE.put(5, (byte) 116);
        COLLECTION_SUB_TYPE.put(6, (byte) 117);
        COLLECTION_SUB_TYPE.put(7, (byte) 118);
        COLLECTION_SUB_TYPE.put(8, (byte) 119);
        COLLECTION_SUB_TYPE.put(9, (byte) 120);
        COLLECTION_SUB_TYPE.put(10, (byte) 121);
        COLLECTION_SUB_TYPE.put(11, (byte) 122);
        COLLECTION_SUB_TYPE.put(12, (byte) 123);
        COLLECTION_SUB_TYPE.put(13, (byte) 124);
        COLLECTION_SUB_TYPE.put(14, (byte) 125);
        COLLECTION_SUB_TYPE.put(15, (byte) 126);
        // 127 is Byte.MAX_VALUE, so this table cannot go past size 16 without leaving the positive
        // byte range.
        COLLECTION_SUB_TYPE.put(16, (byte) 127);
    }


    /**
     * These are the bounds of the Java primitive types, kept alongside the tags.
     */
    public static final byte BYTE_MIN_VALUE = Byte.MIN_VALUE;
    public static final byte BYTE_MAX_VALUE = Byte.MAX_VALUE;
    public static final short SHORT_MIN_VALUE = Short.MIN_VALUE;
    public static final short SHORT_MAX_VALUE = Short.MAX_VALUE;
    public static final int INT_MIN_VALUE = Integer.MIN_VALUE;
    public static final int INT_MAX_VALUE = Integer.MAX_VALUE;
    public static final long LONG_MIN_VALUE = Long.MIN_VALUE;
    public static final long LONG_MAX_VALUE = Long.MAX_VALUE;
    /**
     * FLOAT_MIN_VALUE and DOUBLE_MIN_VALUE are the smallest positive values of those types, not
     * their most negative ones.
     */
    public static final float FLOAT_MIN_VALUE = Float.MIN_VALUE;
    public static final float FLOAT_MAX_VALUE = Float.MAX_VALUE;
    public static final double DOUBLE_MIN_VALUE = Double.MIN_VALUE;
    public static final double DOUBLE_MAX_VALUE = Double.MAX_VALUE;

    /**
     * A shared UTF-8 charset constant.
     */
    public static final Charset CHARSET = Charset.forName("UTF-8");

}
