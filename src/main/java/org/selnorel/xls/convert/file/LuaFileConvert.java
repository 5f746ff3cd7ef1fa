/*
 * Turns each Excel sheet into a Lua file that declares a local table keyed by each row's id. Every
 * column becomes a field whose Lua form depends on the type named in the sheet's type row. YAML
 * files are loaded, converted to JSON and rewritten as Lua table text by jsonToTable, a regex pass
 * over JSON tokens. Cells of type txt become MD5 hashes whose text goes into the shared i18n map,
 * and writeI18nFile emits that map as its own table, so it must run after all conversions.
 */
package org.selnorel.xls.convert.file;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelReader;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

import sun.security.action.GetPropertyAction;

/**
 * <p>LuaFileConvert class.</p>
 *
 */
public class LuaFileConvert extends AbstractFileConvert {

    /** Constant ·<code>LINE_SEPARATOR</code> */
    public static String LINE_SEPARATOR = AccessController.doPrivileged(
            new GetPropertyAction("line.separator"));

    /** A JSON string (group 1, its text group 2) with the ":" after a key (group 3), or ":", "[", "]". */
    static final Pattern JSON_TOKEN = Pattern.compile("(\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\")(\\s*:\\s*)?|[:\\[\\]]");

    /** A key that Lua takes without brackets: a name that is not a reserved word. */
    static final String LUA_NAME = "(?!(?:and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or|repeat|return|then|true|until|while)$)[A-Za-z_]\\w*";

    @Override
    public void onConvertXlsx(String name, ExcelReader reader, String output) {
        File luaOut = FileUtil.newFile(output + File.separator+ getDir() + File.separator + name
                + "ConfigTable.lua");

        // readAll takes the first sheet row as keys, so each map is one later row keyed by column
        // name.
        List<Map<String,Object>> readAll = reader.readAll();

        StringBuffer sb = new StringBuffer();

        sb.append("local "+name+"ConfigTable = {"+ LINE_SEPARATOR);

        Map<String, Object> types = new HashMap<>();

        int row = 0;

        for(Map<String,Object> map : readAll){

            row++;

            // Row 1 is the type row; case 1 has no break and falls through to continue, so rows 1
            // to 3 are all skipped and data starts at row 4.
            switch (row){
                case 1: types = map;
                case 2:
                case 3: continue;
                default:
            }

            int id = 0;

            // The id column may be spelled Id, ID or id, and is checked in that order.
            if (map.containsKey("Id")) {
                id = MapUtil.getInt(map, "Id");
            } else if (map.containsKey("ID")) {
                id = MapUtil.getInt(map, "ID");
            } else {
                id = MapUtil.getInt(map, "id");
            }

            sb.append("	["+ id +"] = ");

            sb.append("{");

            convertline(sb, types, map);

            sb.append("}");
            // No comma follows the last row, the only one where row equals readAll.size().
            if(row<readAll.size()) {
                sb.append(",");
            }
            sb.append(LINE_SEPARATOR);
        }
        sb.append("}");

        FileUtil.writeUtf8String(sb.toString(), luaOut);

    }

    /**
     * Writes one row as key = value pairs joined by ", ", covering every column of the map, with
     * null cells passed on as empty text and full-width commas turned into ASCII commas.
     */
    private static void convertline(StringBuffer sb, Map<String, Object> types, Map<String, Object> map) {

        int i=0;
        for(Map.Entry<String, Object> e : map.entrySet()){
            i++;
            sb.append(e.getKey());
            sb.append(" = ");
            String value = e.getValue() == null ? "" : e.getValue().toString();
            value = value.replace("，",",");
            // The column's type is looked up in the type row under the same key.
            convertLuaObject(sb, MapUtil.getStr(types, e.getKey()), value);
            if (i < map.size()) {
                sb.append(", ");
            }
        }

    }

    /**
     * Appends one value in the Lua form chosen by its type; types not listed are written as quoted
     * strings, like str.
     */
    private static void convertLuaObject(StringBuffer sb, String type, String value) {
        switch (type) {
            case TYPE_STRING : sb.append(value==null ? "\"\"" : luaString(value)); break;
            case TYPE_STRING_ARRAY: {
                // Convert turns the text into elements; each is quoted, and ", " is added unless
                // the element's index equals the last position.
                String[] strings = value == null ? new String[] {} : Convert.toStrArray(value);
                sb.append("{");
                for(String str : strings) {
                    sb.append(luaString(str));
                    if(strings.length-1 != ArrayUtil.indexOf(strings, str)) {
                        sb.append(", ");
                    }
                }
                sb.append("}");
            }; break;
            // Text that does not parse as a number is written as 0.
            case TYPE_INT : sb.append(Convert.toNumber(value, 0)); break;
            case TYPE_INT_ARRAY: {
                Number[] numbers = value == null ? new Number[] {} : Convert.toNumberArray(value);
                sb.append("{");
                for(Number number : numbers) {
                    sb.append(number.toString());
                    if(numbers.length-1 != ArrayUtil.indexOf(numbers, number)) {
                        sb.append(", ");
                    }
                }
                sb.append("}");
            }; break;
            case TYPE_JSON : sb.append(value==null ? "{}" : jsonToTable(JSONUtil.toJsonStr(value))); break;
            case TYPE_MAP : {
                sb.append("{");

                // A cell such as "1=10|2=20" becomes {[1] = 10, [2] = 20}: pairs split on "|",
                // then each side of "=" is parsed as an integer.
                List<String> strs = StrUtil.splitTrim(value.toString(), "|");

                for(String str : strs) {
                    int[] kv = StrUtil.splitToInt(str, "=");

                    sb.append("[" + kv[0] + "] = " + Convert.toNumber(kv[1], 0));
                    if(strs.size()-1 != strs.indexOf(str)) {
                        sb.append(", ");
                    }
                }
                sb.append("}");
                break;
            }
            case TYPE_TXT : {
                // The table holds only the hash; the text is kept in i18n for writeI18nFile.
                String md5 = SecureUtil.md5(value.toString());
                i18n.put(md5, value.toString());
                sb.append(value==null ? "\"\"" : "\""+md5+"\"");
                break;
            }
            default : sb.append(value==null ? "\"\"" : luaString(value)); break;
        }
    }

    /**
     * A Lua string literal: backslash, double quote and line breaks are escaped, other text is kept.
     */
    static String luaString(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled: a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    static String jsonToTable(String json) {
        // Strings are matched whole, so ":" and square brackets inside string values are kept;
        // outside them ":" "[" "]" become "=" "{" "}". A key loses its quotes when it is a Lua
        // name, so "a": 1 becomes a= 1; any other key is put in brackets: [3]= 1, ["k k"]= 1.
        return JSON_TOKEN.matcher(json).replaceAll(m -> {
            String token = m.group();
            // Group 3 is set only when the string is followed by ":", which makes it an object
            // key.
            if (m.group(3) != null) {
                String key = m.group(2).matches(LUA_NAME) ? m.group(2)
                        : "[" + (m.group(2).matches("0|-?[1-9]\\d*") ? m.group(2) : m.group(1)) + "]";
                token = key + m.group(3).replace(':', '=');
            } else if (m.group(1) == null) {
                // Outside strings, JSON arrays become Lua braces; objects already use braces and
                // are left as they are.
                token = token.equals(":") ? "=" : token.equals("[") ? "{" : "}";
            }
            // quoteReplacement keeps "$" and "\" in the token literal; replaceAll would otherwise
            // read them as group references and escapes.
            return Matcher.quoteReplacement(token);
        });
    }

    /** {@inheritDoc} */
    @Override
    public void convertYml(File file, String output) {

        // Any failure, including checked I/O exceptions, is rethrown unchanged through
        // sneakyThrow.
        try {
            String fileName = FileUtil.mainName(file);

            Yaml yaml = new Yaml();

            Map result;
            try (FileInputStream in = new FileInputStream(file)) {
                result = yaml.load(in);
            }

            String json = JSONUtil.toJsonStr(result);

            String formatJson = JSONUtil.formatJsonStr(json);

            // The whole document is converted, and no local declaration is added, unlike
            // onConvertXlsx output.
            String table = jsonToTable(formatJson);

            File outputFile = FileUtil.newFile(output + File.separator + getDir() + File.separator + fileName
                    + "ConfigTable.lua");
            FileUtil.writeUtf8String(table, outputFile);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public String getDir() {
        return "lua";
    }

    /** {@inheritDoc} */
    @Override
    public void writeI18nFile(String output) {
        File luaOut = FileUtil.newFile(output+ File.separator+ getDir() + File.separator + "I18nConfigTable.lua");
        StringBuffer sb = new StringBuffer();

        sb.append("local i18n = {"+LINE_SEPARATOR);

        int row = 0;

        // Each entry becomes ["hash"] = "text"; the hash is hex and is written unescaped, while
        // the text goes through luaString.
        for(Map.Entry<String, String> e : i18n.entrySet()) {
            row++;
            sb.append(" [\"" + e.getKey() + "\"] = ").append(luaString(e.getValue()));
            // The comma is left off after the last entry.
            if (row < i18n.size()) {
                sb.append(",");
            }
            sb.append(LINE_SEPARATOR);

        }
        sb.append("}");

        FileUtil.writeUtf8String(sb.toString(), luaOut);
    }

    /**
     * The unchecked cast to T, inferred as RuntimeException at the call site, lets a checked
     * exception be thrown without a throws clause; the return type exists only so callers can
     * write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
