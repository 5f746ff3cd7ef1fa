/*
 * Adapts a Netty ByteBuf into the framework's IByteBuff view for packet serialisation.
 */
package org.selnorel.core.plugin.netty;

import io.netty.buffer.ByteBuf;

import org.selnorel.core.context.bytebuf.IByteBuff;

public interface ProtocolBufferProvider {

    public IByteBuff create(ByteBuf buffer);

}
