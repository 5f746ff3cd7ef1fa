/*
 * Holds a fixed set of int headers and a body buffer, and converts them to and from a buffer:
 * toByteBuff writes every header in index order and then the body, and forByteBuff reads the same
 * number of headers back and takes all remaining bytes as the body.
 */
package org.selnorel.core.context.packet;

import org.selnorel.core.context.bytebuf.IByteBuff;
import org.selnorel.core.lang.ISerializable;
import org.selnorel.core.server.ServerContext;

/**
 * 网络包：NetworkHeader下标(ID..TAG)的头部int，与包体
 * 序列化时先写各头部，再写包体的字节
 */
public class NetworkPacket implements ISerializable<NetworkPacket> {

	/**
	 * One slot per header index from 0 to TAG, so TAG + 1 slots; an index outside that range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] headers = new int[NetworkHeader.TAG + 1];

	private IByteBuff body;

	public NetworkPacket() {
		// The body buffer comes from the server context's factory, so this constructor needs
		// ServerContext to be available.
		this(ServerContext.me().getByteBuffFactory().allocate());
	}

	public NetworkPacket(IByteBuff body) {
		this.body = body;
	}

	public int getHeader(int index) {
		return headers[index];
	}

	public void setHeader(int index, int value) {
		headers[index] = value;
	}

	public IByteBuff getBody() {
		return body;
	}

	@Override
	public IByteBuff toByteBuff(IByteBuff buff) {
		// Every slot is written, including headers that were never set and are still 0, so the
		// reader can always read a fixed count.
		for (int header : headers) {
			buff.writeInt(header);
		}
		buff.writeBytes(body.array());
		return buff;
	}

	/**
	 * 读取头部后，buff中剩余的字节全部作为包体
	 */
	@Override
	public NetworkPacket forByteBuff(IByteBuff buff) {
		for (int i = 0; i < headers.length; i++) {
			headers[i] = buff.readInt();
		}
		// The existing body is cleared before the copy, so a packet read again does not keep bytes
		// from an earlier read.
		body.clear();
		body.writeBytes(buff.readBytes(buff.readableBytes()));
		return this;
	}
}
