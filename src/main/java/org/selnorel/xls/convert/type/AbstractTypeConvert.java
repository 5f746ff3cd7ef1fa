/*
 * Base type mapper whose convert returns an empty string for any input.
 */
package org.selnorel.xls.convert.type;

public class AbstractTypeConvert {
	
	public String convert(String type, boolean baseType) {
		return "";
	}
}
