/*
 * Builds a string by chained appends on a StringBuffer: newStrPlus or b creates one, a and as
 * append, and e returns the text.
 */
package org.selnorel.core.lang;

/**
 * StringBuffer 的封装.支持的方法 a(Object o)
 */
public class StrPlus {

    private StringBuffer sb = null;

    private StrPlus() {
        sb = new StringBuffer();
    }

    public static StrPlus newStrPlus() {
        return new StrPlus();
    }

    /**
     * Appends nothing once e has run, since e sets sb to null.
     */
    public StrPlus a(Object o) {
        if (sb != null) {
            sb.append(o);
        }
        return this;
    }


    /**
     * 依次追加所有对象.
     */
    public StrPlus as(Object... objects){
        for (Object o : objects) {
            this.a(o);
        }
        return this;
    }

    public static StrPlus b(Object... objects){
        return new StrPlus().as(objects);
    }

    /**
     * 返回拼接结果并释放缓冲区, 之后的追加将被忽略.
     */
    public String e(){
        String ret = "";
        if (sb != null) {
            ret = sb.toString();
        }
        sb=null;
        return ret;
    }

}
