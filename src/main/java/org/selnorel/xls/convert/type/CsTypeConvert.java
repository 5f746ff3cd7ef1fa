/*
 * Maps the sheet type codes to C# type names, ignoring the baseType flag; a code that is not
 * listed is returned unchanged and logged at debug level.
 */
package org.selnorel.xls.convert.type;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

public class CsTypeConvert extends AbstractTypeConvert {
	private static final Log log = LogFactory.get(CsTypeConvert.class);
	
	@Override
	public String convert(String type, boolean baseType) {
		String convertType = "";
		// A null type makes this String switch throw a NullPointerException.
		switch (type) {
		case "int":
			convertType = "int";
			break;
		case "ints":
			convertType = "int[]";
			break;
		case "intss":
			convertType = "int[][]";
			break;
		case "str":
			convertType = "string";
			break;
		case "strs":
			convertType = "string[]";
			break;
		case "strss":
			convertType = "string[][]";
			break;
		case "map":
			convertType = "Dictionary";
			break;
		case "list":
			convertType = "List";
			break;
		case "json":
			convertType = "Hashtable";
			break;
		case "txt":
			convertType = "string";
			break;	
		// Unknown codes pass through as the target type name, e.g. "Foo" stays "Foo".
		default:
			convertType = type;
			log.debug("Error type {}", type);
			break;
		}
		return convertType;
	}
}
