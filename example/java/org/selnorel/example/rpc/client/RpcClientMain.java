/*
 * Starts the client process, gets a CalcService proxy from the RPC plugin, prints two sums and the
 * exception from dividing by zero, then exits with status 0 or 1.
 */
package org.selnorel.example.rpc.client;

import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.rpc.RpcPlugin;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.example.rpc.CalcService;
import org.selnorel.example.rpc.RpcExampleBootstrap;

/**
 * RPC客户端：另一个进程(自己的RPC端口17102，扫描本包，没有服务)经ZooKeeper找到CalcService并调用
 */
public class RpcClientMain {

    public static void main(String[] args) {
        Artifact.run(new RpcExampleBootstrap("rpc-example-client.yml"), args);
        int status = 0;
        try {
            CalcService calc = ServerPlugins.me().getPlugin(RpcPlugin.class).getRpcProxy().create(CalcService.class);
            System.out.println("add(1, 2) = " + calc.add(1, 2));
            System.out.println("add(20, 22) = " + calc.add(20, 22));
            try {
                // This call is expected to fail; the inner catch prints the exception, so it does
                // not change the exit status.
                calc.div(1, 0);
            } catch (RuntimeException e) {
                System.out.println("div(1, 0) threw " + e);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Only a failure while creating the proxy or running add reaches here, and it makes
            // the process exit with status 1.
            status = 1;
        }
        // 关闭钩子停止插件
        System.exit(status);
    }
}
