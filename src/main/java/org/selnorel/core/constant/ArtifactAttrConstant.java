/*
 * String constants naming attributes: local and remote IP, server id and name, start and
 * last-storage dates, debug flag and root package. main is a standalone check that prints two
 * addresses.
 */
package org.selnorel.core.constant;

import cn.hutool.core.lang.Console;
import cn.hutool.core.net.NetUtil;
import cn.hutool.http.HttpUtil;

public class ArtifactAttrConstant {

    public static final String LOCAL_IP = "localIp";

    public static final String REMOTE_IP = "remoteIp";

    public static final String SERVER_ID = "serverId";

    public static final String SERVER_NAME = "serverName";
    /**
     * 开始时间
     */
    public static final String START_DATE = "startDate";
    /**
     * 最后存储时间
     */
    public static final String LAST_STORAGE_DATE = "lastStorageDate";
    /**
     * 调试模式
     */
    public static final String DEBUG = "debug";
    /**
     * 根包名
     */
    public static final String ROOT_PACKAGE = "rootPackage";

    /**
     * Prints the host's own address as NetUtil.getLocalhost resolves it, then the trimmed body of
     * an HTTP GET to a public service that echoes back the caller's outside IP.
     */
    public static void main(String[] params) {
        Console.log(NetUtil.getLocalhost().getHostAddress());
        Console.log(HttpUtil.get("http://icanhazip.com/").trim());
    }
}
