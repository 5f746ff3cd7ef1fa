/*
 * Writes itself into a byte buffer and reads a T back from one.
 */
package org.selnorel.core.lang;

import org.selnorel.core.context.bytebuf.IByteBuff;

public interface ISerializable<T> {
    IByteBuff toByteBuff(IByteBuff buff);

    T forByteBuff(IByteBuff buff);
}
