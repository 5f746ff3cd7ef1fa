/*
 * Starts the RPC example server with rpc-example-server.yml merged over the base configuration.
 */
package org.selnorel.example.rpc;

import org.selnorel.core.Artifact;

/**
 * RPC服务端：在127.0.0.1:17101提供CalcService，注册到127.0.0.1:17100的ZooKeeper；Ctrl+C停止
 */
public class RpcServerMain {

    public static void main(String[] args) {
        Artifact.run(new RpcExampleBootstrap("rpc-example-server.yml"), args);
    }
}
