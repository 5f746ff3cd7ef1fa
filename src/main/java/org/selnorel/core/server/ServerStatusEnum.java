/*
 * Server lifecycle states, each carrying a numeric code from 1 to 5, exposed by getCode, and a
 * Chinese label with no accessor.
 */
package org.selnorel.core.server;

/**
 * server status enumerations
 * 服务器状态
 */
public enum ServerStatusEnum {
    /**
     * 启动中
     */
    STARTING(1, "启动中"),
    /**
     * 运行中
     */
    RUNNING(2, "运行中"),
    /**
     * 维护中
     */
    AEGIS(3, "维护中"),
    /**
     * 关闭中
     */
    STOPPING(4, "关闭中"),
    /**
     * 停止
     */
    STOP(5, "已关闭");


    int code;

    String describe;


    ServerStatusEnum(int code, String describe) {
        this.code = code;
        this.describe = describe;
    }


    public int getCode() {
        return code;
    }
}
