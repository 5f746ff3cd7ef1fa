/*
 * Round-trips an Object array holding a null and a string through ProtostuffUtil and logs the
 * result.
 */
package org.selnorel.core;

import cn.hutool.core.lang.Console;

import org.selnorel.core.util.protostuff.ProtostuffUtil;

public class YmlDemo {

	public static void main(String[] args) {
		Object[] strings = new Object[] { null, "abc" };
		byte[] data = ProtostuffUtil.serialize(strings);
		strings = ProtostuffUtil.deserialize(data, Object[].class);
		Console.log(strings);
	}
}
