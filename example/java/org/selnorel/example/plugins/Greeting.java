/*
 * Holds the method PluginGame calls for every console line; it returns a fixed string.
 */
package org.selnorel.example.plugins;

/**
 * 热更新示例：改这里的返回值并编译到patch文件所指的路径，运行中的服务即换用新的方法体
 */
public class Greeting {

    public String hello() {
        return "hello";
    }
}
