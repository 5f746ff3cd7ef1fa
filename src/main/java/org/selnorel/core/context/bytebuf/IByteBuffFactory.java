/*
 * Creates IByteBuff instances, either empty or wrapping existing bytes for reading.
 */
package org.selnorel.core.context.bytebuf;

public interface IByteBuffFactory {

    IByteBuff allocate();

    IByteBuff wrap(byte[] data);

}
