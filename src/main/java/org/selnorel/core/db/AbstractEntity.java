package org.selnorel.core.db;

import java.util.Date;
import java.util.Map;

import org.selnorel.core.lang.AbstractStruct;

/**
 * 该接口用来作为数据库数据的基本类型。<br>
 *
 * @param <T>
 *            实体类型
 */
public interface AbstractEntity<T> extends AbstractStruct<Object, T>, Cloneable {

	/**
	 * 深拷贝该实体
	 * 
	 * @return
	 */
	T deepCopy();

	/**
	 * 获得创建数据的时间
	 * 
	 * @return
	 */

	Date getCreateDate();

	/**
	 * 获得数据最后一次修改时间
	 * 
	 * @return
	 */
	Date getModifiedDate();

	/**
	 * 返回一个待写的实体.
	 * 
	 * @return
	 */
	T toSave();

	/**
	 * 返回字节数据表型的对象，该方法为可选实现。
	 * 
	 * @return
	 */
	default Object[] toArray() {
		// Optional conversions; every default here returns null, so callers must handle null.
		return null;
	}

	/**
	 * 利用字节数据反射成对象属性，该方法为可选实现。
	 * 
	 * @param array
	 * @return
	 */
	default T forArray(Object[] array) {
		return null;
	}

	/**
	 * 
	 * 返回Map表型的对象, 该方法为可选实现.
	 * 
	 * @return
	 */
	default Map toMap() {
		return null;
	}

	/**
	 * 
	 * 利用Map反射成对象属性,该方法为可选实现.
	 * 
	 * @param map
	 */
	default T forMap(Map map) {
		return null;
	}

	/**
	 * 返回HashMap表型的对象，该方法为可选实现.
	 * 
	 * @return
	 */
	default Map toHashMap() {
		return null;
	}

	/**
	 * 利用Map反射成对象属性，该方法为可选实现.
	 * 
	 * @param map
	 */
	default T forHashMap(Map map) {
		return null;
	}

	/**
	 * 转换为Json字符串，该方法为可选实现
	 * 
	 * @return
	 */
	default String toJson() {
		return null;
	}

	/**
	 * 使用Json解析数据为对象属性，该方法为可选实现
	 * 
	 * @param json
	 * @return
	 */
	default T forJson(String json) {
		return null;
	}
}
