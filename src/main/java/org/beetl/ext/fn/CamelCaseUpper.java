/*
 * Beetl template function that turns its first argument's text into upper-case underscore form; a
 * null argument gives null.
 */
package org.beetl.ext.fn;

import cn.hutool.core.util.StrUtil;

import org.beetl.core.Context;
import org.beetl.core.Function;

/**
 * 字符串转为全大写的下划线格式
 * user_id -->USER_ID
 */
public class CamelCaseUpper implements Function {


    @Override
    public Object call(final Object[] paras, final Context ctx) {
        // Only the first argument is read; an empty argument array throws
        // ArrayIndexOutOfBoundsException.
        Object obj = paras[0];
        if (null == obj) {
            return null;
        }
        String str = obj.toString();
        // Capitals mark word breaks, so "userId" becomes "user_id", then "USER_ID".
        str = StrUtil.toUnderlineCase(str);
        return str.toUpperCase();
    }

    public static void main(String[] args) {
        String str  = "_id";
        str = StrUtil.toCamelCase(str);
        System.out.println(StrUtil.upperFirst(str));
    }

}
