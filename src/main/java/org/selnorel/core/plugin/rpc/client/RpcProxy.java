/*
 * Builds dynamic proxies for service interfaces that turn each call into an RpcRequest and send it
 * to a server found through the injected ServiceDiscovery. The lookup name is the interface name,
 * plus "-" and the suffix from plugins.rpc when one is configured. Every proxy shares the static
 * clients map, which keeps one RpcClient per address; client() is synchronized, so concurrent
 * first calls to one address create only one client, and an inactive client is stopped and
 * replaced. A server-side error comes back as a string and is rethrown here as RuntimeException.
 */
package org.selnorel.core.plugin.rpc.client;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selnorel.core.plugin.rpc.pojo.RpcRequest;
import org.selnorel.core.plugin.rpc.pojo.RpcResponse;
import org.selnorel.core.plugin.rpc.registry.ServiceDiscovery;
import org.selnorel.core.server.ServerConfig;

/**
 * RPC代理：按接口名(加配置的后缀)发现服务地址，通过RpcClient调用
 */
public class RpcProxy {

    /**
     * 服务地址 -> 客户端
     */
    public static Map<String, RpcClient> clients = new ConcurrentHashMap<>();

    /**
     * Queried on every proxied call rather than once per proxy, so successive calls may reach
     * different addresses.
     */
    private final ServiceDiscovery serviceDiscovery;

    public RpcProxy(ServiceDiscovery serviceDiscovery) {
        this.serviceDiscovery = serviceDiscovery;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> interfaceClass) {
        String serviceName = interfaceClass.getName();
        // Read once, when the proxy is created; for example, interface com.x.Foo with suffix "v2"
        // is looked up as "com.x.Foo-v2".
        String suffix = MapUtil.getStr(ServerConfig.me().deepGet("plugins.rpc"), "suffix");
        if (StrUtil.isNotEmpty(suffix)) {
            serviceName += "-" + suffix;
        }
        // Effectively final copy that the lambda below can capture.
        String registeredName = serviceName;
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass}, (proxy, method, args) -> {
            // Object methods such as toString, equals and hashCode are run on this RpcProxy
            // instead of being sent to the server.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            RpcRequest request = new RpcRequest();
            request.setRequestId(IdUtil.fastSimpleUUID());
            // The plain interface name is sent, without the suffix, because the server finds its
            // implementation by interface name; the suffix only selects the registry entry.
            request.setInterfaceName(interfaceClass.getName());
            request.setMethodName(method.getName());
            request.setParameterTypes(method.getParameterTypes());
            request.setParameters(args);

            // discover throws when no address is registered, so that failure surfaces to the
            // caller before anything is sent.
            RpcResponse response = client(serviceDiscovery.discover(registeredName)).send(request);
            if (response.getError() != null) {
                throw new RuntimeException(response.getError());
            }
            return response.getResult();
        });
    }

    /**
     * Static and synchronized because the map is shared by every RpcProxy; without the lock, two
     * threads could each replace the same dead client.
     */
    private static synchronized RpcClient client(String address) throws InterruptedException {
        RpcClient client = clients.get(address);
        if (client == null || !client.isActive()) {
            if (client != null) {
                // 断开的旧客户端要关掉它的事件循环，否则被替换后stop()再也关不到它
                client.stop();
            }
            client = new RpcClient(address);
            clients.put(address, client);
        }
        return client;
    }
}
