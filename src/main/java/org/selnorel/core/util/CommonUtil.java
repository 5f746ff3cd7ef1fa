/*
 * Builds string keys from parts and turns strings, ints and longs into byte arrays.
 */
package org.selnorel.core.util;

import java.io.UnsupportedEncodingException;

public class CommonUtil {

    /**
     * Joins the parameters with '|' after the prefix and tag: prefix "u:", tag "item" and params 7
     * and 9 give "u:item7|9".
     */
    public static String getIndex(String prefix, String tag, Object... parameter) {
        return prefix + tag + cn.hutool.core.util.ArrayUtil.join(parameter, "|");
    }

    /**
     * Strings become UTF-8 bytes, an Integer becomes four bytes and a Long eight bytes, written by
     * BitUtil. Any other type, or null, returns null.
     */
    public static byte[] toBytes(Object obj) {
        byte[] bytes = null;
        if (obj instanceof String) {
            String v = (String) obj;
            try {
                bytes = v.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (obj instanceof Integer) {
            int v = (int) obj;
            bytes = new byte[4];
            BitUtil.putInt(bytes, 0, v);
        } else if (obj instanceof Long) {
            long v = (long) obj;
            bytes = new byte[8];
            BitUtil.putLong(bytes, 0, v);
        }

        return bytes;
    }

}
