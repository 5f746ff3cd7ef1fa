/*
 * One remote call: an id echoed back in the response, the interface name the server uses for
 * lookup, and the method name, parameter types and arguments used to pick and invoke the method.
 */
package org.selnorel.core.plugin.rpc.pojo;

import lombok.Data;

/**
 * RPC请求
 */
@Data
public class RpcRequest {
    private String requestId;
    private String interfaceName;
    private String methodName;
    private Class<?>[] parameterTypes;
    private Object[] parameters;
}
