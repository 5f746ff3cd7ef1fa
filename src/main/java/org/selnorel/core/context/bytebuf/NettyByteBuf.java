/*
 * Adapts a Netty ByteBuf to the IByteBuff primitives by delegating each call, so indices, growth
 * and bounds follow Netty. Unlike ArrayByteBuff, a read past the readable bytes raises Netty's
 * IndexOutOfBoundsException instead of returning zero.
 */
package org.selnorel.core.context.bytebuf;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class NettyByteBuf extends IByteBuff {

	private ByteBuf buf = null;
	
	public NettyByteBuf(ByteBuf buf) {
		this.buf = buf;
	}

	@Override
	public void onWriteBytes(byte[] value) {
		this.buf.writeBytes(value);
	}

	@Override
	public void onWriteByte(byte value) {
		this.buf.writeByte(value);
	}

	@Override
	public void onWriteShort(short value) {
		this.buf.writeShort(value);
	}

	@Override
	public void onWriteInt(int value) {
		this.buf.writeInt(value);
	}

	@Override
	public void onWriteLong(long value) {
		this.buf.writeLong(value);
	}

	@Override
	public void onWriteFloat(float value) {
		this.buf.writeFloat(value);
	}

	@Override
	public void onWriteDouble(double value) {
		this.buf.writeDouble(value);
	}

	@Override
	public void onWriteBoolean(boolean value) {
		this.buf.writeBoolean(value);
	}

	@Override
	public byte[] onReadBytes(int length) {
		// Netty fills the whole array from the reader index and advances it by length.
		byte[] data = new byte[length];
		this.buf.readBytes(data);
		return data;
	}

	@Override
	public byte onReadByte() {
		return this.buf.readByte();
	}

	@Override
	public short onReadShort() {
		return this.buf.readShort();
	}

	@Override
	public int onReadInt() {
		return this.buf.readInt();
	}

	@Override
	public long onReadLong() {
		return this.buf.readLong();
	}

	@Override
	public float onReadFloat() {
		return this.buf.readFloat();
	}

	@Override
	public double onReadDouble() {
		return this.buf.readDouble();
	}

	@Override
	public boolean onReadBoolean() {
		return this.buf.readBoolean();
	}

	@Override
	public void clear() {
		// Netty resets both indices to zero without erasing or releasing the buffer.
		this.buf.clear();
	}

	@Override
	public int getReaderIndex() {
		return this.buf.readerIndex();
	}

	@Override
	public void setReaderIndex(int readerIndex) {
		this.buf.readerIndex(readerIndex);
	}

	@Override
	public int getWriterIndex() {
		return this.buf.writerIndex();
	}

	@Override
	public void setWriterIndex(int writerIndex) {
		this.buf.writerIndex(writerIndex);
	}

	@Override
	public int readableBytes() {
		return this.buf.readableBytes();
	}

	@Override
	public void skipBytes(int length) {
		this.buf.skipBytes(length);
	}

	@Override
	public byte getTag() {
		// getByte reads at an absolute index, leaving readerIndex where it was.
		return this.buf.getByte(this.buf.readerIndex());
	}

	@Override
	public byte[] array() {
		// Copies only the readable region from readerIndex to writerIndex, whereas ArrayByteBuff
		// copies from index zero.
		return ByteBufUtil.getBytes(this.buf);
	}

}
