/*
 * Supplies array-backed buffers: allocate gives an empty 256-byte ArrayByteBuff, and wrap reads
 * over the given bytes.
 */
package org.selnorel.core.context.bytebuf;

public class ArrayByteBuffFactory implements IByteBuffFactory {

    @Override
    public IByteBuff allocate() {
        return ArrayByteBuff.allocate();
    }

    @Override
    public IByteBuff wrap(byte[] data) {
        return ArrayByteBuff.wrap(data);
    }

}
