/*
 * Maps the sheet type codes to Java type names. For the int codes, baseType picks the primitive
 * form ("ints" gives int[]) over the wrapper form (Integer[]); the string, map and list codes give
 * the same name either way, and json and txt ignore the flag. A code that is not listed is
 * returned unchanged with a debug log entry.
 */
package org.selnorel.xls.convert.type;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

public class JavaTypeConvert extends AbstractTypeConvert {

	private static final Log log = LogFactory.get(JavaTypeConvert.class);
	
	@Override
	public String convert(String type, boolean baseType) {
		String convertType = "";
		switch (type) {
		case "int":
			convertType = baseType ? "int" : "Integer";
			break;
		case "ints":
			convertType = baseType ? "int[]" : "Integer[]";
			break;
		case "intss":
			convertType = baseType ? "int[][]" : "Integer[][]";
			break;
		case "str":
			convertType = baseType ? "String" : "String";
			break;
		case "strs":
			convertType = baseType ? "String[]" : "String[]";
			break;
		case "strss":
			convertType = baseType ? "String[][]" : "String[][]";
			break;
		case "map":
			convertType = baseType ? "HashMap" : "HashMap";
			break;
		case "list":
			convertType = baseType ? "ArrayList" : "ArrayList";
			break;
		// These two cases do not consult baseType at all.
		case "json":
			convertType = "JSONObject";
			break;
		case "txt":
			convertType = "String";
			break;
		default:
			convertType = type;
			log.debug("Error type {}", type);
			break;
		}
		return convertType;
	}
}
