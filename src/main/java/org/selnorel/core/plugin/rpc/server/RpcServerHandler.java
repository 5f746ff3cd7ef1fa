/*
 * Handles each decoded RpcRequest by finding the service in IocPlugin by interface name, invoking
 * the named method by reflection, and writing back an RpcResponse that carries the same requestId.
 * Any exception thrown while handling becomes the response's error string, and the channel stays
 * open. Only errors raised elsewhere in the pipeline reach exceptionCaught, which logs them and
 * closes the connection.
 */
package org.selnorel.core.plugin.rpc.server;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.lang.reflect.Method;

import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.plugin.rpc.pojo.RpcRequest;
import org.selnorel.core.plugin.rpc.pojo.RpcResponse;
import org.selnorel.core.server.ServerPlugins;

/**
 * 按接口名在IocPlugin中找到服务实现，调用请求的方法并回复RpcResponse
 */
public class RpcServerHandler extends SimpleChannelInboundHandler<RpcRequest> {

    private static final Log log = LogFactory.get();

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcRequest request) {
        RpcResponse response = new RpcResponse();
        response.setRequestId(request.getRequestId());
        try {
            // The result is set only on success; on failure result stays null and error is filled
            // in instead.
            response.setResult(handle(request));
        } catch (Exception e) {
            // unwrap strips wrappers such as InvocationTargetException, so the error describes the
            // exception the service itself threw.
            Throwable cause = ExceptionUtil.unwrap(e);
            log.error(cause);
            // toString gives the class name and message, for example
            // "java.lang.IllegalStateException: bad".
            response.setError(cause.toString());
        }
        // Sent on success and on failure alike, so the caller always receives a reply for its
        // requestId.
        ctx.writeAndFlush(response);
    }

    private Object handle(RpcRequest request) throws Exception {
        Object service = ServerPlugins.me().getPlugin(IocPlugin.class).getService(request.getInterfaceName());
        if (service == null) {
            throw new RuntimeException("can not find service: " + request.getInterfaceName());
        }
        // Looks the method up on the implementation class; getMethod finds only public methods
        // whose parameter types match exactly, and NoSuchMethodException turns into an error
        // response.
        Method method = service.getClass().getMethod(request.getMethodName(), request.getParameterTypes());
        return method.invoke(service, request.getParameters());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Reached by exceptions outside channelRead0, such as decoding failures; closing the
        // channel drops that connection.
        log.error(cause);
        ctx.close();
    }
}
