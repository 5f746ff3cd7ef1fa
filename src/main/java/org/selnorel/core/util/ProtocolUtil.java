/*
 * Packs a module id and a method id into one command id.
 */
package org.selnorel.core.util;

public class ProtocolUtil {

    public static int getCommandId(int moduleId, int methodId) {
        // Shift binds tighter than XOR: module 1 and method 2 give 65536 ^ 2 = 65538.
        return moduleId << 16 ^ methodId;
    }
}
