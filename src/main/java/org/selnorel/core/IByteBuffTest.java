/*
 * main prints the backing array of the NIO view of a Netty unpooled direct buffer. test1 times
 * 1000 rounds of a round trip through a buffer from ArrayByteBuffFactory. Each round writes a
 * fixed mix of bytes, shorts, ints, longs, floats, doubles, a date, a string, a list and a map,
 * then reads them back in the same order.
 */
package org.selnorel.core;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selnorel.core.context.bytebuf.ArrayByteBuffFactory;
import org.selnorel.core.context.bytebuf.IByteBuff;
import org.selnorel.core.context.bytebuf.IByteBuffFactory;

public class IByteBuffTest {

	public static void main(String[] args) {
		ByteBuf byteBuff = Unpooled.directBuffer();
		ByteBuffer byteBuffer = byteBuff.nioBuffer();
		System.out.println(byteBuffer.array());
	}

	private static void test1() {
		Date date = new Date();
		IByteBuffFactory factory = new ArrayByteBuffFactory();

		TimeInterval timer = DateUtil.timer();
		for (int i = 0; i < 1000; i++) {
			IByteBuff byteBuff = factory.allocate();

			byteBuff.writeByte((byte) -50);
			byteBuff.writeByte((byte) -1);
			byteBuff.writeByte((byte) 0);
			byteBuff.writeByte((byte) 15);
			byteBuff.writeShort((short) -24);
			byteBuff.writeShort((short) 456);
			byteBuff.writeInt(456489798);
			byteBuff.writeInt(12);
			byteBuff.writeLong(456456456489798l);
			byteBuff.writeLong(-12);
			byteBuff.writeFloat(0.45f);
			byteBuff.writeFloat(4564.040f);
			byteBuff.writeDouble(7878.45);
			byteBuff.writeDouble(-4564.040);
			byteBuff.writeDate(date);
			byteBuff.writeString("fdsafdsafcvxz我操~@！！~#");
			// The list and the map mix element and key types (string, int, float, double and date
			// values; string, float and double keys) to exercise writeCollection and writeMap with
			// several kinds of content.
			List list = new ArrayList();
			list.add("cvz");
			list.add(132);
			list.add(132.498f);
			list.add(32.498);
			list.add(date);
			byteBuff.writeCollection(list);
			
			Map map = new HashMap();
			map.put("1", 1);
			map.put(456f, "float");
			map.put(0.01, "double");
			byteBuff.writeMap(map);
			
			// Reads follow the writes type for type and in the same order. print has an empty
			// body, so every value read is discarded and only the round trip is timed.
			print(byteBuff.readByte());
			print(byteBuff.readByte());
			print(byteBuff.readByte());
			print(byteBuff.readByte());
			print(byteBuff.readShort());
			print(byteBuff.readShort());
			print(byteBuff.readInt());
			print(byteBuff.readInt());
			print(byteBuff.readLong());
			print(byteBuff.readLong());
			print(byteBuff.readFloat());
			print(byteBuff.readFloat());
			print(byteBuff.readDouble());
			print(byteBuff.readDouble());
			print(byteBuff.readDate());
			print(byteBuff.readString());
			print(byteBuff.readCollection());
			print(byteBuff.readMap());
		}
		// interval() gives the milliseconds elapsed since the timer was created, covering all 1000
		// rounds.
		System.out.println(timer.interval());
	}
	
	/**
	 * Empty sink for read values, so the loop prints nothing.
	 */
	public static void print(Object obj) {
	}

}
