/*
 * Turns spreadsheets and YAML files into Lua source under the "client" folder. For a sheet, the
 * second row supplies each column's type code, the next two rows are skipped, and every later row
 * becomes a table entry keyed by its id, built by convertline and convertLuaObject. A YAML file is
 * loaded, turned into formatted JSON and rewritten as a Lua table by jsonToTable. txt cells are
 * replaced by the MD5 of their text, and the text is stored in the shared i18n map, which
 * writeI18nFile writes only after every file has been converted.
 */
package org.selnorel.xlsx;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.yaml.snakeyaml.Yaml;

public class ClientConvert extends AbstractConvert{
	
	/**
	 * Platform line separator, so the Lua output uses CRLF on Windows and LF elsewhere.
	 */
	public static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/** A JSON string (group 1, its text group 2) with the ":" after a key (group 3), or ":", "[", "]". */
	static final Pattern JSON_TOKEN = Pattern.compile("(\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\")(\\s*:\\s*)?|[:\\[\\]]");
	
	/** A key that Lua takes without brackets: a name that is not a reserved word. */
	static final String LUA_NAME = "(?!(?:and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or|repeat|return|then|true|until|while)$)[A-Za-z_]\\w*";
	
	/**
	 * 单行转为lua标准语言
	 * @param sb
	 * @param types
	 * @param map
	 */
	private static void convertline(StringBuffer sb,Map<String, Object> types,Map<String, Object> map) {
		// Counts entries so the ", " separator goes between fields and not after the last one.
		int i = 0;
		for(Entry<String, Object> e : map.entrySet()) {
			i++;
			sb.append(e.getKey()).append(" = ");
			// A null cell is passed as "", so the type's conversion runs on an empty string.
			convertLuaObject(sb,MapUtil.getStr(types, e.getKey()),e.getValue() == null ? "" : e.getValue());
			if(i < map.size()) {
				sb.append(", ");
			}
		}
	}
	
	private static void convertLuaObject(StringBuffer sb,String type,Object value) {
		switch (type) {
		case TYPE_INT:
			sb.append(Convert.toNumber(value,0));
			break;
		case TYPE_INT_ARRAY:
			Number[] numbers = (value == null) ? new Number[] {} : Convert.toNumberArray(value);
			sb.append("{");
			for (Number number : numbers) {
				sb.append(number.toString());
				// A comma follows unless the first index of this value in the array is the last
				// index.
				if (numbers.length - 1 != ArrayUtil.indexOf(numbers, number)) {
					sb.append(", ");
				}
			}
			sb.append("}");
			break;
		case TYPE_STRING:
			sb.append(value == null ? "\"\"" : luaString(value.toString()));
			break;
		case TYPE_TXT:
			// Identical texts hash to the same key, so they share one i18n entry.
			String md5 = SecureUtil.md5(value.toString());
			i18n.put(md5, value.toString());
			sb.append(value == null ? "\"\"" : "\"" + md5 + "\"");
			break;
		case TYPE_STRING_ARRAY:
			String[] strings = (value == null) ? new String[] {} : Convert.toStrArray(value);
			sb.append("{");
			for (String str : strings) {
				sb.append(luaString(str));
				if (strings.length - 1 != ArrayUtil.indexOf(strings, str)) {
					sb.append(", ");
				}
			}
			sb.append("}");
			break;
		case TYPE_JSON:
			// The value is serialized to JSON first, then rewritten into Lua table syntax.
			sb.append(value == null ? "{}" : jsonToTable(JSONUtil.toJsonStr(value)));
			break;
		case TYPE_MAP:
			sb.append("{");
			// Expects "key=value" pairs split by "|", e.g. "1=10|2=20" becomes {[1] = 10, [2] =
			// 20}.
			List<String> strs = StrUtil.splitTrim(value.toString(), "|");
			for (String str : strs) {
				int[] kv = StrUtil.splitToInt(str, "=");
				sb.append("[" + kv[0] + "] = " + Convert.toNumber(kv[1], 0));
				if (strs.size() - 1 != strs.indexOf(str)) {
					sb.append(", ");
				}
			}
			sb.append("}");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 字符串转为lua字符串: 转义反斜杠、双引号和换行, 其他文字不变
	 * @param value
	 * @return
	 */
	static String luaString(String value) {
		// Backslashes are escaped first so the escapes added next are not doubled; e.g. a"b
		// becomes "a\"b".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	/**
	 * json转为标准lua语言
	 * @param json
	 * @return
	 */
	static String jsonToTable(String json){
		// Strings are matched whole, so colons and square brackets inside string values are kept;
		// outside them ":" "[" "]" become "=" "{" "}". A key loses its quotes when it is a Lua
		// name ("a": 1 becomes a= 1); any other key is put in brackets: [3]= 1, ["k k"]= 1.
		return JSON_TOKEN.matcher(json).replaceAll(m -> {
			String token = m.group();
			// Group 3 is set only when a ":" follows the string, which means the string is an
			// object key.
			if (m.group(3) != null) {
				String key = m.group(2).matches(LUA_NAME) ? m.group(2)
						: "[" + (m.group(2).matches("0|-?[1-9]\\d*") ? m.group(2) : m.group(1)) + "]";
				token = key + m.group(3).replace(':', '=');
			} else if (m.group(1) == null) {
				token = token.equals(":") ? "=" : token.equals("[") ? "{" : "}";
			}
			// quoteReplacement stops "$" and "\" in the token from being read as group references.
			return Matcher.quoteReplacement(token);
		});
	}

	@Override
	void convertXlsx(File file, String outputPath) {
		// Hutool's readAll uses the first sheet row as map keys, so the loop's row 1 is the second
		// sheet row (the types), and rows 2 and 3 are the third and fourth sheet rows.
		ExcelReader reader = ExcelUtil.getReader(file);
		reader.setIgnoreEmptyRow(true);
		String fileName = FileUtil.mainName(file);
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + fileName + ".lua");
		List<Map<String, Object>> readAll = reader.readAll();
		StringBuffer sb = new StringBuffer();
		sb.append("local " + fileName + " = {" + LINE_SEPARATOR);
		int row = 0;
		Map<String, Object> types = new HashMap<String, Object>();
		for (Map<String, Object> map : readAll) {
			row++;
			switch (row) {
			case 1:
				types = map;
				continue;
			case 2:
			case 3:
				continue;
			default:
				// Each data row must have an "id" column; its value becomes the Lua key, e.g. [5]
				// = {...}.
				int id = MapUtil.getInt(map, "id");
				sb.append("	[" + id + "] = ");
				sb.append("{");
				convertline(sb,types,map);
				sb.append("}");
				// readAll's size includes the skipped rows, so row equals it only on the last row.
				if (row < readAll.size()) {
					sb.append(",");
				}
				sb.append(LINE_SEPARATOR);
				continue;
			}
		}
		sb.append("}");
		reader.close();
		FileUtil.writeUtf8String(sb.toString(), outputFile);
	}

	@SneakyThrows
	@Override
	void convertYml(File file, String outputPath) {
		String fileName = FileUtil.mainName(file);
		Yaml yml = new Yaml();
		// The raw Map is whatever the YAML's top level loads as.
		Map result;
		try (FileInputStream in = new FileInputStream(file)) {
			result = yml.load(in);
		}
		String json = JSONUtil.toJsonStr(result);
		String formatJson = JSONUtil.formatJsonStr(json);
		// Unlike convertXlsx, the output is the bare table with no "local name =" assignment.
		String table = jsonToTable(formatJson);
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + fileName + ".lua");
		FileUtil.writeUtf8String(table, outputFile);
	}

	@Override
	String getDir() {
		return "client";
	}

	@Override
	void writeI18nFile(String outputPath) {
		// Must run after all conversions, because it reads the i18n map they fill.
		File outputFile = FileUtil.newFile(outputPath + File.separator + getDir() + File.separator + "i18n.lua");
		StringBuffer sb = new StringBuffer();
		sb.append("local i18n = {" + LINE_SEPARATOR);
		int row = 0;
		for(Entry<String, String> e : i18n.entrySet()) {
			row ++;
			// Keys are MD5 hex digests, so they need no escaping; only values go through
			// luaString.
			sb.append(" [\"" + e.getKey() + "\"] = ").append(luaString(e.getValue()));
			if(row < i18n.size()) {
				sb.append(",");
			}
			sb.append(LINE_SEPARATOR);
		}
		sb.append("}");
		FileUtil.writeUtf8String(sb.toString(), outputFile);
	}
}
