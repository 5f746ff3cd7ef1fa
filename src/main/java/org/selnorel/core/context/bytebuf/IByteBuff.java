/*
 * Tagged binary format built on untagged primitive I/O. Each write method puts one ProxyContent
 * tag first, then the smallest payload that holds the value. Each read method checks that tag and
 * decodes the matching payload. Subclasses supply only the on* primitives and index handling, so
 * the same format runs over a plain array or a Netty buffer. writeObject and readObject dispatch
 * on runtime type or tag, and maps, collections, arrays and ISerializable values recurse through
 * them. Containers, enums and ISerializable values also carry a class name that the reader loads
 * and instantiates by reflection.
 */
package org.selnorel.core.context.bytebuf;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.selnorel.core.constant.ArtifactErrorCode;
import org.selnorel.core.lang.ISerializable;
import org.selnorel.core.util.LogicUtil;

// 每个值前写入一个字节的类型标记
public abstract class IByteBuff {

	/**
	 * Raw copy with no tag, so readObject cannot recognise these bytes; read them back with
	 * readBytes and the same length.
	 */
	public void writeBytes(byte[] value) {
		this.onWriteBytes(value);
	}

	public void writeByte(byte value) {
		this.onWriteByte(ProxyContent.BYTE);
		this.onWriteByte(value);
	}

	/**
	 * Values in -128..127 take SHORT_8 and one byte, others SHORT_16 and two; e.g. 200 becomes
	 * three bytes in all.
	 */
	public void writeShort(short value) {
		if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			this.onWriteByte(ProxyContent.SHORT_8);
			this.onWriteByte((byte) value);
		} else {
			this.onWriteByte(ProxyContent.SHORT_16);
			this.onWriteShort(value);
		}
	}

	/**
	 * Tries the shortest form first. A value listed in INT_SUB_TYPE is written as its tag alone,
	 * with no payload; otherwise 8-, 16- or 32-bit payloads are chosen by range. E.g. 1000 gets
	 * INT_16 plus two bytes.
	 */
	public void writeInt(int value) {
		Byte subType = ProxyContent.INT_SUB_TYPE.getByKey(value);
		if (subType != null) {
			this.onWriteByte(subType);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			this.onWriteByte(ProxyContent.INT_8);
			this.onWriteByte((byte) value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			this.onWriteByte(ProxyContent.INT_16);
			this.onWriteShort((short) value);
		} else {
			this.onWriteByte(ProxyContent.INT_32);
			this.onWriteInt(value);
		}
	}

	/**
	 * Same narrowing as writeInt but with no tag-only table; e.g. 300L takes LONG_16 and two
	 * bytes, while 3000000000L exceeds the int range and takes LONG_64 and eight.
	 */
	public void writeLong(long value) {
		if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			this.onWriteByte(ProxyContent.LONG_8);
			this.onWriteByte((byte) value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			this.onWriteByte(ProxyContent.LONG_16);
			this.onWriteShort((short) value);
		} else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
			this.onWriteByte(ProxyContent.LONG_32);
			this.onWriteInt((int) value);
		} else {
			this.onWriteByte(ProxyContent.LONG_64);
			this.onWriteLong(value);
		}
	}

	public void writeFloat(float value) {
		this.onWriteByte(ProxyContent.FLOAT);
		this.onWriteFloat(value);
	}

	/**
	 * A double that survives a round trip through float is stored in four bytes: 0.5 goes as
	 * DOUBLE_32, but 0.1 goes as DOUBLE_64. NaN never equals itself, so it also takes eight bytes.
	 */
	public void writeDouble(double value) {
		if ((float) value == value) {
			this.onWriteByte(ProxyContent.DOUBLE_32);
			this.onWriteFloat((float) value);
		} else {
			this.onWriteByte(ProxyContent.DOUBLE_64);
			this.onWriteDouble(value);
		}
	}

	/**
	 * The tag alone carries the value; no payload byte follows.
	 */
	public void writeBoolean(boolean value) {
		this.onWriteByte(value ? ProxyContent.TRUE : ProxyContent.FALSE);
	}

	public void writeNull() {
		this.onWriteByte(ProxyContent.NULL);
	}

	/**
	 * Branch order decides the encoding when a value fits several checks, e.g. a Map that also
	 * implements ISerializable is written as a map. Any type not listed throws the error
	 * LogicUtil.error builds for UNKNOWN_ERROR.
	 */
	public void writeObject(Object value) {
		if (value == null) {
			this.writeNull();
		} else if (value instanceof Byte) {
			this.writeByte((Byte) value);
		} else if (value instanceof Short) {
			this.writeShort((Short) value);
		} else if (value instanceof Integer) {
			this.writeInt((Integer) value);
		} else if (value instanceof Long) {
			this.writeLong((Long) value);
		} else if (value instanceof Float) {
			this.writeFloat((Float) value);
		} else if (value instanceof Double) {
			this.writeDouble((Double) value);
		} else if (value instanceof Boolean) {
			this.writeBoolean((Boolean) value);
		} else if (value instanceof String) {
			this.writeString((String) value);
		} else if (value instanceof Date) {
			this.writeDate((Date) value);
		} else if (value instanceof Map) {
			this.writeMap((Map) value);
		} else if (value instanceof Collection) {
			this.writeCollection((Collection) value);
		} else if (value instanceof ISerializable) {
			this.writeSerializable((ISerializable<?>) value);
		} else if (value instanceof Enum) {
			this.writeEnum((Enum<?>) value);
		} else if (value.getClass().isArray()) {
			this.writeArray(value);
		} else {
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * The length is the encoded byte count in ProxyContent.CHARSET, not the char count. If
	 * STRING_SUB_TYPE maps that count, the tag itself carries it; otherwise a STRING tag is
	 * followed by a tagged int length.
	 */
	public void writeString(String value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		byte[] data = StrUtil.bytes(value, ProxyContent.CHARSET);
		Byte subType = ProxyContent.STRING_SUB_TYPE.getByKey(data.length);
		if (subType != null) {
			this.onWriteByte(subType);
			this.onWriteBytes(data);
		} else {
			this.onWriteByte(ProxyContent.STRING);
			this.writeInt(data.length);
			this.onWriteBytes(data);
		}
	}

	public void writeDate(Date value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		this.onWriteByte(ProxyContent.DATE);
		this.writeLong(value.getTime());
	}

	/**
	 * Layout: the size (inside the tag, or as a tagged int after MAP), then the class name the
	 * reader will instantiate, then each key followed by its value.
	 */
	public void writeMap(Map value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		Byte subType = ProxyContent.MAP_SUB_TYPE.getByKey(value.size());
		if (subType != null) {
			this.onWriteByte(subType);
		} else {
			this.onWriteByte(ProxyContent.MAP);
			this.writeInt(value.size());
		}
		this.writeString(creatableClassName(value, LinkedHashMap.class));
		Set<Map.Entry> entrys = value.entrySet();
		for (Map.Entry entry : entrys) {
			this.writeObject(entry.getKey());
			this.writeObject(entry.getValue());
		}
	}

	public void writeCollection(Collection value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		Byte subType = ProxyContent.COLLECTION_SUB_TYPE.getByKey(value.size());
		if (subType != null) {
			this.onWriteByte(subType);
		} else {
			this.onWriteByte(ProxyContent.COLLECTION);
			this.writeInt(value.size());
		}
		// Sets fall back to LinkedHashSet and other collections to ArrayList, so the reader's add
		// calls keep the written order.
		this.writeString(creatableClassName(value, value instanceof Set ? LinkedHashSet.class : ArrayList.class));
		for (Object object : value) {
			this.writeObject(object);
		}
	}

	/**
	 * The class name lets the reader construct the object; the payload is whatever toByteBuff
	 * writes, and forByteBuff must read it back in the same order.
	 */
	public void writeSerializable(ISerializable<?> value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		this.onWriteByte(ProxyContent.ISERIALIZABLE);
		this.writeString(value.getClass().getName());
		value.toByteBuff(this);
	}

	/**
	 * Stored by declaring class and ordinal, so reordering the enum's constants changes what
	 * earlier data decodes to; getDeclaringClass maps constants with their own bodies to the enum
	 * type itself.
	 */
	public void writeEnum(Enum<?> value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		this.onWriteByte(ProxyContent.ENUM);
		this.writeString(value.getDeclaringClass().getName());
		this.writeInt(value.ordinal());
	}

	/**
	 * Array.get boxes each element and writeObject tags it, so an int[] stores every element with
	 * its own int tag.
	 */
	public void writeArray(Object value) {
		if (value == null) {
			this.writeNull();
			return;
		}
		this.onWriteByte(ProxyContent.ARRAY);
		this.writeInt(Array.getLength(value));
		this.writeString(ArrayUtil.getComponentType(value).getName());
		for (int i = 0; i < Array.getLength(value); i++) {
			this.writeObject(Array.get(value, i));
		}		
	}

	public byte[] readBytes(int length) {
		return this.onReadBytes(length);
	}

	/**
	 * The first onReadByte consumes the tag and goes to LogicUtil.isTrue as the mismatch
	 * condition; the second returns the value byte.
	 */
	public byte readByte() {
		LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, this.onReadByte() != ProxyContent.BYTE);
		return this.onReadByte();
	}

	/**
	 * Unlike readString and the container readers, this consumes the tag at once and has no NULL
	 * case. A SHORT_8 payload is sign-extended, so byte 0xFF gives -1.
	 */
	public short readShort() {
		byte tag = this.onReadByte();
		switch (tag) {
		case ProxyContent.SHORT_16:
			return this.onReadShort();
		case ProxyContent.SHORT_8:
			return this.onReadByte();
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * Tag-only values resolve through INT_SUB_TYPE before any payload is read; the payload readers
	 * sign-extend, matching the signed ranges writeInt picked.
	 */
	public int readInt() {
		byte tag = this.onReadByte();
		Integer subType = ProxyContent.INT_SUB_TYPE.getbyValue(tag);
		if (subType != null) {
			return subType;
		}
		switch (tag) {
		case ProxyContent.INT_8:
			return this.onReadByte();
		case ProxyContent.INT_16:
			return this.onReadShort();
		case ProxyContent.INT_32:
			return this.onReadInt();
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	public long readLong() {
		byte tag = this.onReadByte();
		switch (tag) {
		case ProxyContent.LONG_8:
			return this.onReadByte();
		case ProxyContent.LONG_16:
			return this.onReadShort();
		case ProxyContent.LONG_32:
			return this.onReadInt();
		case ProxyContent.LONG_64:
			return this.onReadLong();
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	public float readFloat() {
		LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, this.onReadByte() != ProxyContent.FLOAT);
		return this.onReadFloat();
	}

	/**
	 * A DOUBLE_32 payload is read as a float and widened, which is exact because writeDouble only
	 * picks it for values a float holds exactly.
	 */
	public double readDouble() {
		byte tag = this.onReadByte();
		switch (tag) {
		case ProxyContent.DOUBLE_32:
			return this.onReadFloat();
		case ProxyContent.DOUBLE_64:
			return this.onReadDouble();
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * A TRUE tag yields true; any other byte, not only FALSE, yields false.
	 */
	public boolean readBoolean() {
		return this.onReadByte() == ProxyContent.TRUE;
	}

	@SuppressWarnings("unchecked")
	public <T> T readNull() {
		LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, this.onReadByte() != ProxyContent.NULL);
		return null;
	}

	@SuppressWarnings({ "unchecked" })
	public Object readObject() {
		byte tag = this.getTag();
		if (tag == ProxyContent.NULL) {
			return this.readNull();
		} else if (tag == ProxyContent.BYTE) {
			return this.readByte();
		} else if (tag == ProxyContent.SHORT_8 || tag == ProxyContent.SHORT_16) {
			return this.readShort();
		} else if (ProxyContent.INT_SUB_TYPE.containsValue(tag) || tag == ProxyContent.INT_8
				|| tag == ProxyContent.INT_16 || tag == ProxyContent.INT_32) {
			return this.readInt();
		} else if (tag == ProxyContent.LONG_8 || tag == ProxyContent.LONG_16
				|| tag == ProxyContent.LONG_32 || tag == ProxyContent.LONG_64) {
			return this.readLong();
		} else if (tag == ProxyContent.FLOAT) {
			return this.readFloat();
		} else if (tag == ProxyContent.DOUBLE_32 || tag == ProxyContent.DOUBLE_64) {
			return this.readDouble();
		} else if (tag == ProxyContent.STRING || ProxyContent.STRING_SUB_TYPE.containsValue(tag)) {
			return this.readString();
		} else if (tag == ProxyContent.DATE) {
			return this.readDate();
		} else if (tag == ProxyContent.MAP || ProxyContent.MAP_SUB_TYPE.containsValue(tag)) {
			return this.readMap();
		} else if (tag == ProxyContent.COLLECTION || ProxyContent.COLLECTION_SUB_TYPE.containsValue(tag)) {
			return this.readCollection();
		} else if (tag == ProxyContent.TRUE || tag == ProxyContent.FALSE) {
			return this.readBoolean();
		} else if (tag == ProxyContent.ISERIALIZABLE) {
			return this.readSerializable();
		} else if (tag == ProxyContent.ENUM) {
			return this.readEnum();
		} else if (tag == ProxyContent.ARRAY) {
			return this.readArray();
		} else {
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	@SuppressWarnings("unchecked")
	public String readString() {
		byte tag = this.getTag();
		switch (tag) {
		case ProxyContent.STRING:
			this.skipBytes(1);
			int length = this.readInt();
			// Rejects a negative length, or one larger than the remaining bytes, before the byte
			// array is allocated.
			this.checkSize(length);
			return StrUtil.str(this.onReadBytes(length), ProxyContent.CHARSET);
		case ProxyContent.NULL:
			return readNull();
		default:
			// A sub-type tag encodes the byte length itself, so no length field follows.
			Integer subSize = ProxyContent.STRING_SUB_TYPE.getbyValue(tag);
			LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, (subSize == null));
			this.skipBytes(1);
			return StrUtil.str(this.onReadBytes(subSize), ProxyContent.CHARSET);
		}
	}

	@SuppressWarnings("unchecked")
	public Date readDate() {
		byte tag = this.getTag();
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.DATE:
			this.skipBytes(1);
			return new Date(this.readLong());
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	@SuppressWarnings("unchecked")
	public Map readMap() {
		byte tag = this.getTag();
		int size = 0;
		Map map = null;
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.MAP:
			this.skipBytes(1);
			size = this.readInt();
			break;
		default:
			Integer subSize = ProxyContent.MAP_SUB_TYPE.getbyValue(tag);
			LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, (subSize == null));
			this.skipBytes(1);
			size = subSize;
		}
		// Each entry needs at least two tag bytes, so a declared size above the remaining byte
		// count cannot be valid and is rejected before the loop.
		this.checkSize(size);
		String className = this.readString();
		// The class named in the stream must be assignable to Map and needs a no-arg constructor
		// that ReflectUtil.newInstance can call.
		map = (Map) ReflectUtil.newInstance(loadAssignableClass(className, Map.class));
		for (int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the key is read before its value,
			// matching writeMap.
			map.put(this.readObject(), this.readObject());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public Collection<?> readCollection() {
		byte tag = this.getTag();
		int size = 0;
		Collection list = null;
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.COLLECTION:
			this.skipBytes(1);
			size = this.readInt();
			break;
		default:
			Integer subSize = ProxyContent.COLLECTION_SUB_TYPE.getbyValue(tag);
			LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, (subSize == null));
			this.skipBytes(1);
			size = subSize;
		}
		this.checkSize(size);
		String className = this.readString();
		list = (Collection) ReflectUtil.newInstance(loadAssignableClass(className, Collection.class));
		for (int i = 0; i < size; i++) {
			list.add(this.readObject());
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public ISerializable<?> readSerializable() {
		byte tag = this.getTag();
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.ISERIALIZABLE:
			this.skipBytes(1);
			String className = this.readString();
			// Built empty by reflection, then filled by its own forByteBuff, which consumes what
			// toByteBuff wrote.
			ISerializable serializable = (ISerializable<?>) ReflectUtil.newInstance(loadAssignableClass(className, ISerializable.class));
			serializable.forByteBuff(this);
			return serializable;
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	@SuppressWarnings({"unchecked" })
	public Enum<?> readEnum() {
		byte tag = this.getTag();
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.ENUM:
			this.skipBytes(1);
			String className = this.readString();
			int ordinal = this.readInt();
			Object[] constants = loadAssignableClass(className, Enum.class).getEnumConstants();
			// Covers a class that is not an enum, for which getEnumConstants returns null, and an
			// ordinal outside the constants, e.g. ordinal 3 for an enum with three constants.
			LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR,
					constants == null || ordinal < 0 || ordinal >= constants.length);
			return (Enum) constants[ordinal];
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	public Object readArray() {
		byte tag = this.getTag();
		switch (tag) {
		case ProxyContent.NULL:
			return readNull();
		case ProxyContent.ARRAY:
			this.skipBytes(1);
			int length = this.readInt();
			this.checkSize(length);
			String className = this.readString();
			// The component class is loaded with no assignability check; Array.set unboxes each
			// element when the component type is primitive.
			Class clazz = ClassUtil.loadClass(className, false);
			Object obj = Array.newInstance(clazz, length);
			for (int i = 0; i < length; i++) {
				Array.set(obj, i, this.readObject());
			}
			return obj;
		default:
			throw LogicUtil.error(ArtifactErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * Every element or byte needs at least one readable byte, so counts and lengths read from the
	 * stream are bounded by what remains; e.g. with 10 readable bytes, a length of 11 fails.
	 */
	private void checkSize(int size) {
		LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, size < 0 || size > this.readableBytes());
	}

	/**
	 * 读取时以无参构造创建同名类型；没有可用无参构造的(如 Arrays.asList、List.of、不可修改视图)写入替代类型
	 */
	private static String creatableClassName(Object value, Class<?> substitute) {
		try {
			if (value.getClass().getDeclaredConstructor().trySetAccessible()) {
				return value.getClass().getName();
			}
		} catch (NoSuchMethodException e) {
		}
		return substitute.getName();
	}

	/**
	 * Loads by name without initialising the class (hutool's false flag) and passes the
	 * not-assignable condition with UNKNOWN_ERROR before the class is used.
	 */
	private static Class<?> loadAssignableClass(String className, Class<?> type) {
		Class<?> clazz = ClassUtil.loadClass(className, false);
		LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, !type.isAssignableFrom(clazz));
		return clazz;
	}

	/**
	 * Untagged primitive writes and reads that subclasses implement; the tagged methods above
	 * build the format from them.
	 */
	public abstract void onWriteBytes(byte[] value);

	public abstract void onWriteByte(byte value);

	public abstract void onWriteShort(short value);

	public abstract void onWriteInt(int value);

	public abstract void onWriteLong(long value);

	public abstract void onWriteFloat(float value);

	public abstract void onWriteDouble(double value);

	public abstract void onWriteBoolean(boolean value);

	public abstract byte[] onReadBytes(int length);

	public abstract byte onReadByte();

	public abstract short onReadShort();

	public abstract int onReadInt();

	public abstract long onReadLong();

	public abstract float onReadFloat();

	public abstract double onReadDouble();

	public abstract boolean onReadBoolean();

	/**
	 * Returns the byte at the read position without moving it.
	 */
	public abstract byte getTag();

	public abstract void skipBytes(int length);

	public abstract void clear();

	/**
	 * 读取位置
	 */
	public abstract int getReaderIndex();

	public abstract void setReaderIndex(int readerIndex);

	/**
	 * 写入位置
	 */
	public abstract int getWriterIndex();

	public abstract void setWriterIndex(int writerIndex);

	public abstract int readableBytes();

	public abstract byte[] array();
}
