/*
 * Growable byte-array implementation of the IByteBuff primitives, with separate read and write
 * positions over one array. Each write first calls checkLength to grow the array, stores through
 * BitUtil or directly, then moves writeIndex and raises limit. Reads are bounded by writeIndex. A
 * read that would pass writeIndex returns zero, false or a zero-filled array and leaves readIndex
 * where it was. limit remembers the furthest write, so array() still returns every written byte
 * after setWriterIndex moves back.
 */
package org.selnorel.core.context.bytebuf;

import java.util.Arrays;

import org.selnorel.core.util.BitUtil;

public class ArrayByteBuff extends IByteBuff {

    /**
     * DEFAULT_ADD_CAPACITY is the growth step for small overflows; DEFAULT_CAPACITY is the initial
     * array length.
     */
    public static final int DEFAULT_ADD_CAPACITY = 64;
    public static final int DEFAULT_CAPACITY = 256;

    /**
     * Backing store; its length is the capacity, while written content ends at writeIndex or
     * limit.
     */
    private byte[] data;
    /**
     * byte[],每次扩容byte[]的增加分量
     */
    private int addCapacity = 0;
    /**
     * 读取位置
     */
    private int readIndex = 0;
    /**
     * 写入位置
     */
    private int writeIndex = 0;
    /**
     * 已有序列的结束位置
     */
    private int limit;

    /**
     * With data, the array is stored as is and made fully readable (writeIndex and limit at its
     * end) and iniCapacity is ignored; without data an empty array of iniCapacity is created.
     */
    private ArrayByteBuff(int iniCapacity, int addCapacity, byte[] data) {
        if (data == null) {
            this.data = new byte[iniCapacity];
        } else {
            this.data = data;
            this.writeIndex += data.length;
            this.limit = this.writeIndex;
        }
        this.addCapacity = addCapacity;
    }


    public static ArrayByteBuff allocate() {
        return new ArrayByteBuff(DEFAULT_CAPACITY, DEFAULT_ADD_CAPACITY, null);
    }

    public static ArrayByteBuff allocate(int iniCapacity) {
        return new ArrayByteBuff(iniCapacity, DEFAULT_ADD_CAPACITY, null);
    }

    public static ArrayByteBuff allocate(int iniCapacity, int addCapacity) {
        return new ArrayByteBuff(iniCapacity, addCapacity, null);
    }

    /**
     * The caller's array is shared, not copied, until the first non-empty write, which always
     * overflows it and so copies into a larger array.
     */
    public static ArrayByteBuff wrap(byte[] data) {
        return new ArrayByteBuff(DEFAULT_CAPACITY, DEFAULT_ADD_CAPACITY, data);
    }

    /**
     * Copies the slice first, so later writes never touch the source array.
     */
    public static ArrayByteBuff wrap(byte[] array, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(array, offset, data, 0, length);
        return new ArrayByteBuff(DEFAULT_CAPACITY, DEFAULT_ADD_CAPACITY, data);
    }
    //数据量用完之后扩容
    private void checkLength(int needed) {
        // spill is how far the pending write would pass the end. A small spill grows by
        // addCapacity; a larger one grows by needed plus needed % addCapacity. E.g. length 256,
        // writeIndex 250: writing 8 bytes spills 2 and grows to 320, while writing 100 spills 94
        // and grows to 256+100+36=392.
        int length = data.length;
        int spill = (writeIndex + needed) - length;
        if (spill <= 0) {
            return;
        }
        if (spill < this.addCapacity) {
            data = Arrays.copyOf(data, length + addCapacity);
        } else {
            data = Arrays.copyOf(data, length+ needed + needed % addCapacity);
        }
    }

    /**
     * Rewinds all three positions but keeps the array, its capacity and its old bytes; later
     * writes overwrite them.
     */
    public void clear() {
        readIndex = 0;
        writeIndex = 0;
        limit = 0;
    }

    /**
     * Capacity of the backing array, not the number of written bytes.
     */
    public int size() {
        return data.length;
    }

    /**
     * True when length more bytes lie before writeIndex; bytes between writeIndex and limit count
     * as unreadable.
     */
    public boolean isRead(int length) {
        if (readIndex + length > writeIndex) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SK_ByteBuff [data=" + Arrays.toString(data) + ", addCapacity=" + addCapacity + ", readIndex="
                + readIndex + ", writeIndex=" + writeIndex + "]";
    }

    /**
     * The same pattern holds in every onWrite method: limit rises only when writeIndex passes it,
     * so overwriting after a rewind never shrinks array().
     */
    @Override
    public void onWriteBytes(byte[] value) {
        checkLength(value.length);
        System.arraycopy(value, 0, data, writeIndex, value.length);
        this.writeIndex += value.length;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }


    @Override
    public void onWriteByte(byte value) {
        checkLength(1);
        data[this.writeIndex++] = value;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteShort(short value) {
        checkLength(2);
        BitUtil.putShort(data, this.writeIndex, value);
        this.writeIndex += 2;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteInt(int value) {
        checkLength(4);
        BitUtil.putInt(data, this.writeIndex, value);
        this.writeIndex += 4;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteLong(long value) {
        checkLength(8);
        BitUtil.putLong(data, this.writeIndex, value);
        this.writeIndex += 8;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteFloat(float value) {
        checkLength(4);
        BitUtil.putFloat(data, this.writeIndex, value);
        this.writeIndex += 4;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteDouble(double value) {
        checkLength(8);
        BitUtil.putDouble(data, this.writeIndex, value);
        this.writeIndex += 8;
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    @Override
    public void onWriteBoolean(boolean value) {
        checkLength(1);
        data[this.writeIndex++] = (byte) (value ? 1 : 0);
        this.limit = this.writeIndex > this.limit ? this.writeIndex : this.limit;
    }

    /**
     * On a short read, the zero-filled array of the requested length is returned as is, so it
     * matches real zero bytes and readIndex does not move.
     */
    @Override
    public byte[] onReadBytes(int length) {
        byte[] bytes = new byte[length];
        if (!this.isRead(length)) {
            return bytes;
        }
        System.arraycopy(data, this.readIndex, bytes, 0, length);
        this.readIndex += length;
        return bytes;
    }

    @Override
    public byte onReadByte() {
        if (!this.isRead(1)) {
            return 0;
        }
        return data[this.readIndex++];
    }

    @Override
    public short onReadShort() {
        short value = 0;
        if (!this.isRead(2)) {
            return value;
        }
        value = BitUtil.getShort(data, this.readIndex);
        this.readIndex += 2;
        return value;
    }

    @Override
    public int onReadInt() {
        int value = 0;
        if (!this.isRead(4)) {
            return value;
        }
        value = BitUtil.getInt(data, this.readIndex);
        this.readIndex += 4;
        return value;
    }

    @Override
    public long onReadLong() {
        long value = 0;
        if (!this.isRead(8)) {
            return value;
        }
        value = BitUtil.getLong(data, this.readIndex);
        this.readIndex += 8;
        return value;
    }

    @Override
    public float onReadFloat() {
        float value = 0;
        if (!this.isRead(4)) {
            return value;
        }
        value = BitUtil.getFloat(data, this.readIndex);
        this.readIndex += 4;
        return value;
    }

    @Override
    public double onReadDouble() {
        double value = 0;
        if (!this.isRead(8)) {
            return value;
        }
        value = BitUtil.getDouble(data, this.readIndex);
        this.readIndex += 8;
        return value;
    }

    @Override
    public boolean onReadBoolean() {
        if (!this.isRead(1)) {
            return false;
        }
        // Only byte 1 reads as true, matching the 1/0 that onWriteBoolean stores.
        return data[this.readIndex++] == (byte) 1 ? true : false;
    }

    @Override
    public int getReaderIndex() {
        return readIndex;
    }

    @Override
    public void setReaderIndex(int readerIndex) {
        this.readIndex = readerIndex;
    }

    @Override
    public int getWriterIndex() {
        return writeIndex;
    }

    @Override
    public void setWriterIndex(int writerIndex) {
        this.writeIndex = writerIndex;
    }

    /**
     * Counts bytes up to writeIndex, not limit.
     */
    @Override
    public int readableBytes() {
        return writeIndex - readIndex;
    }

    /**
     * Peeks data[readIndex] without advancing; readObject and the tag-first readers in IByteBuff
     * depend on this.
     */
    @Override
    public byte getTag() {
        return data[this.readIndex];
    }

    /**
     * A skip longer than the readable bytes is ignored entirely rather than clamped.
     */
    @Override
    public void skipBytes(int length) {
        if (!this.isRead(length)) {
            return;
        }
        this.readIndex += length;

    }

    /**
     * Copies bytes 0..limit regardless of readIndex. E.g. after 10 bytes are written, then
     * setWriterIndex(2) and an int, writeIndex is 6 but this still returns 10 bytes.
     */
    @Override
    public byte[] array() {
        return Arrays.copyOfRange(data, 0, limit);
    }

}
