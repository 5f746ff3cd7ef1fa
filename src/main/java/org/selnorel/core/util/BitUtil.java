/*
 * Reads and writes numbers at a given offset in a byte array, highest byte first. Floats and
 * doubles go through their raw int and long bit patterns, and longs are written as two ints, high
 * half first. No bounds are checked beyond the array's own.
 */
package org.selnorel.core.util;

/**
 * 按大端序在byte[]的指定位置读写数值，与Netty ByteBuf的字节序一致
 */
public class BitUtil {

    public static void putShort(byte[] b, int off, short val) {
        // For example, 0x1234 is stored as b[off] = 0x12 and b[off + 1] = 0x34.
        b[off + 1] = (byte) val;
        b[off] = (byte) (val >>> 8);
    }

    public static short getShort(byte[] b, int off) {
        // The low byte is masked to 0..255, while the high byte stays signed, so the sign comes
        // from b[off]: bytes FF FE give -256 + 254 = -2.
        return (short) ((b[off + 1] & 0xFF) + (b[off] << 8));
    }

    public static void putInt(byte[] b, int off, int val) {
        b[off + 3] = (byte) val;
        b[off + 2] = (byte) (val >>> 8);
        b[off + 1] = (byte) (val >>> 16);
        b[off] = (byte) (val >>> 24);
    }

    public static int getInt(byte[] b, int off) {
        // The top byte is left unmasked because shifting it left 24 pushes its sign-extension bits
        // out of the int; bytes FF FF FF FE sum to 254 + 65280 + 16711680 - 16777216 = -2.
        return ((b[off + 3] & 0xFF)) + ((b[off + 2] & 0xFF) << 8) + ((b[off + 1] & 0xFF) << 16) + ((b[off]) << 24);
    }

    public static void putLong(byte[] b, int off, long val) {
        putInt(b, off, (int) (val >>> 32));
        putInt(b, off + 4, (int) val);
    }

    public static long getLong(byte[] b, int off) {
        // The low int is masked so that it is not sign-extended: a high half of 0 with a low half
        // of -1 gives 4294967295, not -1.
        return ((long) getInt(b, off) << 32) + (getInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void putFloat(byte[] b, int off, float val) {
        // floatToIntBits turns every NaN into one canonical NaN bit pattern, so the exact NaN bits
        // are not kept.
        putInt(b, off, Float.floatToIntBits(val));
    }

    public static float getFloat(byte[] b, int off) {
        return Float.intBitsToFloat(getInt(b, off));
    }

    public static void putDouble(byte[] b, int off, double val) {
        putLong(b, off, Double.doubleToLongBits(val));
    }

    public static double getDouble(byte[] b, int off) {
        return Double.longBitsToDouble(getLong(b, off));
    }
}
