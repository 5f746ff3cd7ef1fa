/*
 * Bootstrap shared by the RPC server and client mains; the YAML resource name passed to the
 * constructor goes unchanged to the RpcExampleMirror it creates.
 */
package org.selnorel.example.rpc;

import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.ServerMirror;

/**
 * RPC示例的启动器；yml为合并到default.yml之后的配置文件(服务端与客户端各一个)
 */
public class RpcExampleBootstrap extends DefaultServerBootstrap {

    private final String yml;

    public RpcExampleBootstrap(String yml) {
        this.yml = yml;
    }

    @Override
    public ServerMirror getServerMirror() {
        return new RpcExampleMirror(yml);
    }
}
