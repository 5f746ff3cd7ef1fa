/*
 * Parses delimited text into ints, strings, arrays, lists, maps and JSON objects. ParseObject
 * dispatches on a type name such as "HashMap<Integer,ArrayList<Integer>>" and recurses into the
 * element types. Each level has its own delimiter: '#' between items of a flat array, '|' between
 * rows of a two-dimensional array and between list elements, ',' between map entries and '='
 * between key and value. Empty or null input yields 0, "" or an empty container.
 */
package org.selnorel.core.util;

import cn.hutool.core.lang.Console;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseUtil {


    /**
     * Demo: "1=1|2,2=3" read as Integer to ArrayList<Integer> gives {1=[1, 2], 2=[3]}.
     */
    public static void main(String[] args) {


        HashMap<Integer, ArrayList<Integer>> field11 = new HashMap<>();
        String s = "1=1|2,2=3";
        field11 = ParseHashMap("Integer,ArrayList<Integer>", s);
        Console.log(field11);

    }

    public static int ParseInt(String s) {
        if (StrUtil.isEmpty(s)) {
            return 0;
        }
        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(s);
    }

    public static int[] ParseIntArray(String s) {
        if (StrUtil.isEmpty(s)) {
            return new int[0];
        }
        String[] strs = StrUtil.split(s, "#");
        int[] ints = new int[strs.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ParseInt(strs[i]);
        }
        return ints;
    }

    public static int[][] ParseIntsArray(String s) {
        if (StrUtil.isEmpty(s)) {
            return new int[0][0];
        }
        // Rows are split on '|' and then items on '#', so "1#2|3" gives [[1,2],[3]].
        String[] strs = StrUtil.split(s, "|");
        int[][] ints = new int[strs.length][];
        for (int i = 0; i < strs.length; i++) {
            ints[i] = ParseIntArray(strs[i]);
        }
        return ints;
    }


    public static String ParseStr(String s) {
        if (StrUtil.isEmpty(s)) {
            return "";
        }
        return s;
    }

    public static String[] ParseStrArray(String s) {
        if (StrUtil.isEmpty(s)) {
            return new String[0];
        }
        return StrUtil.split(s, "#");
    }

    public static String[][] ParseStrsArray(String s) {
        if (StrUtil.isEmpty(s)) {
            return new String[0][0];
        }
        String[] strs = StrUtil.split(s, "|");
        String[][] strss = new String[strs.length][];
        for (int i = 0; i < strs.length; i++) {
            strss[i] = ParseStrArray(strs[i]);
        }
        return strss;
    }

    public static HashMap ParseHashMap(String generic, String s) {
        HashMap map = new HashMap();
        if (StrUtil.isEmpty(s)) {
            return map;
        }
        String[] strs = StrUtil.split(s, ",");
        for (int i = 0; i < strs.length; i++) {
            String kv[] = StrUtil.split(strs[i], "=");
            // The generic is split on ',' into the key type and value type, e.g. "Integer" and
            // "ArrayList<Integer>".
            String[] generics = StrUtil.split(generic, ",");
            map.put(ParseObject(generics[0], kv[0]), ParseObject(generics[1], kv[1]));
        }
        return map;
    }

    public static ArrayList ParseList(String generic, String s) {
        ArrayList list = new ArrayList();
        if (StrUtil.isEmpty(s)) {
            return list;
        }
        String[] strs = StrUtil.split(s, "|");
        for (int i = 0; i < strs.length; i++) {
            list.add(ParseObject(generic, strs[i]));
        }
        return list;
    }

    public static JSONObject ParseJson(String s) {
        if (StrUtil.isEmpty(s)) {
            return new JSONObject();
        }
        return JSONUtil.parseObj(s);
    }


    public static Object ParseObject(String type, String str) {
        // For "ArrayList<Integer>", the base type is "ArrayList" and the generic is the text
        // between the first '<' and the last '>', here "Integer". Only HashMap and ArrayList use
        // the generic.
        String _type = StrUtil.subBefore(type, "<", false).trim();
        type.indexOf("<");
        int fromIndex = type.indexOf("<");
        int toIndex = type.lastIndexOf(">");
        String generic = StrUtil.sub(type, fromIndex != -1 ? fromIndex + 1 : -1, toIndex);
        if (_type.equals("HashMap")) {
            return ParseHashMap(generic, str);
        } else if (_type.equals("ArrayList")) {
            return ParseList(generic, str);
        } else if (_type.equals("Integer")) {
            return ParseInt(str);
        } else if (_type.equals("int[]")) {
            return ParseIntArray(str);
        } else if (_type.equals("int[][]")) {
            return ParseIntsArray(str);
        } else if (_type.equals("String")) {
            return ParseStr(str);
        } else if (_type.equals("String[]")) {
            return ParseStrArray(str);
        } else if (_type.equals("String[][]")) {
            return ParseStrsArray(str);
        }
        // Unrecognised type names yield null.
        return null;
    }
}
