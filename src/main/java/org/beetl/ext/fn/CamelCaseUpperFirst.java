/*
 * Beetl template function that turns its first argument's text into camel case with a capital
 * first letter; a null argument gives null.
 */
package org.beetl.ext.fn;

import cn.hutool.core.util.StrUtil;

import org.beetl.core.Context;
import org.beetl.core.Function;

/**
 * 字符串转为驼峰格式，首字母大写
 * user_id -->UserId
 */
public class CamelCaseUpperFirst implements Function {



    @Override
    public Object call(final Object[] paras, final Context ctx) {
        Object obj = paras[0];
        if (null == obj) {
            return null;
        }
        String str = obj.toString();
        // Underscores are dropped and the next letter capitalised, so "user_id" becomes "userId",
        // then upperFirst gives "UserId".
        str = StrUtil.toCamelCase(str);
        return StrUtil.upperFirst(str);
    }

    /**
     * Prints the result of the same two steps as call, applied to "_id".
     */
    public static void main(String[] args) {
        String str  = "_id";
        str = StrUtil.toCamelCase(str);
        System.out.println(StrUtil.upperFirst(str));
    }

}
