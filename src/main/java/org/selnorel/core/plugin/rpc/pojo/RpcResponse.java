/*
 * The reply to an RpcRequest, matched by requestId; RpcProxy treats a non-null error as failure
 * and ignores result in that case.
 */
package org.selnorel.core.plugin.rpc.pojo;

import lombok.Data;

/**
 * RPC响应：result为返回值，error为服务端异常的描述
 */
@Data
public class RpcResponse {
    private String requestId;
    private Object result;
    private String error;
}
