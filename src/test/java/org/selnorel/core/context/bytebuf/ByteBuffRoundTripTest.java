/*
 * Writes a list covering every supported value kind through three IByteBuff implementations and
 * reads them back in order, requiring deep equality and no leftover bytes. It also checks that an
 * unsupported type is refused when written, and that reading with the wrong type raises a code-500
 * logic exception, dev or pro depending on the debug attribute.
 */
package org.selnorel.core.context.bytebuf;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.selnorel.core.exception.*;
import org.selnorel.core.lang.ISerializable;
import org.selnorel.core.server.ServerContext;

class ByteBuffRoundTripTest {

    /**
     * GREEN has a body, so its runtime class is an anonymous subclass of Color; the test checks
     * such a constant still reads back.
     */
    enum Color { RED, GREEN { } }

    /**
     * A custom ISerializable that writes its int and then its string.
     */
    public static class Point implements ISerializable<Point> {
        int x;
        String name;

        public IByteBuff toByteBuff(IByteBuff buff) {
            buff.writeInt(x);
            buff.writeString(name);
            return buff;
        }

        public Point forByteBuff(IByteBuff buff) {
            x = buff.readInt();
            name = buff.readString();
            return this;
        }

        /**
         * Needed because the reader builds a new Point, and deepEquals compares through equals.
         */
        public boolean equals(Object o) {
            return o instanceof Point && ((Point) o).x == x && Objects.equals(((Point) o).name, name);
        }
    }

    /**
     * A third factory that wraps Netty buffers in NetworkByteBuff.
     */
    static final IByteBuffFactory NETWORK = new IByteBuffFactory() {
        public IByteBuff allocate() {
            return new NetworkByteBuff(Unpooled.buffer());
        }

        public IByteBuff wrap(byte[] data) {
            return new NetworkByteBuff(Unpooled.wrappedBuffer(data));
        }
    };

    /**
     * Built anew on every call, so the values written and the values expected are equal but
     * separate objects.
     */
    static List<Object> values() {
        Point p = new Point();
        p.x = -70000;
        p.name = "p";
        // Keys of several types: string, float, double and int.
        Map<Object, Object> small = new HashMap<>(Map.of("1", 1, 456f, "float", 0.01, "double", 33, p));
        Map<Object, Object> big = new HashMap<>();
        List<Object> bigList = new ArrayList<>();
        // bigList holds -2..39, which is 42 elements, and big maps -2..14, which is 17 entries, to
        // i * 1000.
        for (int i = -2; i < 40; i++) {
            bigList.add(i);
            if (i < 15) {
                big.put(i, i * 1000);
            }
        }
        // sizes on both sides of the sub-type tables: ints -1..32, strings 0..30 bytes, maps and lists 0..16
        return Arrays.asList((byte) -50, (short) -24, (short) 456, -1, 32, 33, -129, 456489798, Integer.MIN_VALUE,
                -12L, 300L, 70000L, Long.MAX_VALUE, 0.45f, 7878.45, -4564.04, 1e300, true, false, null, "",
                "x".repeat(30), "我".repeat(11), new Date(1700000000123L), small, new HashMap<>(), big, new ArrayList<>(),
                new ArrayList<>(bigList.subList(0, 16)), new ArrayList<>(bigList.subList(0, 17)), bigList, p,
                Color.GREEN, new int[] { 1, -300, 70000 }, new String[][] { { "a", null }, {} },
                new Object[] { 2.5, Color.RED, null }, Arrays.asList(1, 2), Map.of(1, "m"));
    }

    @Test
    void everyTypeReadsBackThroughEachBuffer() {
        // Every value goes through each implementation, and each one reads back its own bytes.
        for (IByteBuffFactory factory : new IByteBuffFactory[] { new ArrayByteBuffFactory(),
                new NettyByteBuffFactory(), NETWORK }) {
            IByteBuff out = factory.allocate();
            values().forEach(out::writeObject);
            byte[] bytes = out.array();
            IByteBuff in = factory.wrap(bytes);
            // Wrapping the written bytes and asking for the array again must give the same bytes.
            assertArrayEquals(bytes, in.array());
            for (Object v : values()) {
                Object r = in.readObject();
                // deepEquals also compares arrays element by element, including the nested
                // String[][].
                assertTrue(Objects.deepEquals(v, r), factory + ": " + v + " read as " + r);
            }
            // Zero bytes left shows the reader consumed exactly what the writer produced.
            assertEquals(0, in.readableBytes());
        }
    }

    @Test
    void unsupportedTypeIsRefusedNotSkipped() {
        // char is not a supported type, so writeObject throws instead of skipping it.
        assertThrows(AbstractLogicException.class, () -> new ArrayByteBuffFactory().allocate().writeObject('x'));
    }

    @Test
    void wrongTagIsLogicError500DevOrProByDebug() {
        IByteBuff buff = new ArrayByteBuffFactory().allocate();
        buff.writeString("a");
        buff.writeDouble(7878.45);
        // The next item in the buffer is a string, so reading an int is a type mismatch; with
        // debug left at its default, this raises LogicDevException.
        AbstractLogicException e = assertThrows(LogicDevException.class, buff::readInt);
        assertEquals(500, e.getCode());
        buff.skipBytes(1);
        ServerContext.me().getAttribute().put("debug", false);
        // Turning debug off changes the exception class to LogicProException but keeps code 500.
        assertEquals(500, assertThrows(LogicProException.class, buff::readFloat).getCode());
    }
}
