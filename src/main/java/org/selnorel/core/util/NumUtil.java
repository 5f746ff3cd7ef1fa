/*
 * Sets, clears and tests single bits in long and int flag words; each call returns the new value.
 */
package org.selnorel.core.util;

import cn.hutool.core.lang.Console;

public class NumUtil {
    //0~63
    public static long setLongFlag(long src, int index) {
        // Setting index 3 on 0 gives 8. Java takes a long shift distance mod 64, so index 64 acts
        // as index 0.
        return src | (1L << index);
    }

    public static long resetLongFlag(long src, int index) {
        return src & ~(1L << index);
    }

    public static boolean checkLongFlag(long src, int index) {
        return (src & (1L << index)) != 0;
    }

    /**
     * The int variants cover indices 0 to 31, and the shift distance is taken mod 32.
     */
    public static int setIntFlag(int src, int index) {
        return src | (1 << index);
    }

    public static int resetIntFlag(int src, int index) {
        return src & ~(1 << index);
    }

    public static boolean checkIntFlag(int src, int index) {
        return (src & (1 << index)) != 0;
    }

    /**
     * Demo: sets bit 1 on 0 and prints true, then prints 2.
     */
    public static void main(String[] args) {
        int src = 0;
        src = setIntFlag(src, 1);
        Console.log(checkIntFlag(src, 1));
        Console.log(setIntFlag(0, 1));
    }
}
