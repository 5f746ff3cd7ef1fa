/*
 * Supplies the default server setup: configuration from the classpath file default.yml, plus the
 * context's JSON, byte-buffer, session and protocol-buffer factories and a local attribute cache.
 * It also loads the IoC plugin.
 */
package org.selnorel.core.server.mirror;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.io.resource.UrlResource;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.net.URL;
import java.util.Map;

import org.selnorel.core.cache.SimpleLocalCache;
import org.selnorel.core.context.bytebuf.NettyByteBuffFactory;
import org.selnorel.core.context.bytebuf.NetworkByteBuff;
import org.selnorel.core.context.json.FastJsonFactory;
import org.selnorel.core.context.session.NettySessionFactory;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;
import org.yaml.snakeyaml.Yaml;

public class DefaultServerMirror extends ServerMirror {
    static final Log log = LogFactory.get(DefaultServerMirror.class);

    @Override
    public void config(ServerConfig config) {
        URL url = ResourceUtil.getResourceObj("default.yml").getUrl();
        UrlResource urlResource = new UrlResource(url);
        // SnakeYAML parses the UTF-8 text into a Map, which is merged into the existing config.
        Map conf = new Yaml().loadAs(urlResource.readUtf8Str(), Map.class);
        config.merge(conf);
    }

    @Override
    public void context(ServerContext context) {
        context.setJsonFactory(new FastJsonFactory());
        context.setByteBuffFactory(new NettyByteBuffFactory());
        context.setSessionFactory(new NettySessionFactory());
        // The provider is NetworkByteBuff's constructor, passed as a method reference.
        context.setProtocolBufferProvider(NetworkByteBuff::new);
        // Installs a new empty SimpleLocalCache as the attribute store; the bootstrap fills it
        // only after this call.
        context.setAttribute(new SimpleLocalCache<>());
    }

    @Override
    public ServerPlugins plugin(ServerPlugins plugins) {
        // Returns the same plugin set it received, so the caller can chain start() on the result.
        plugins.load(new IocPlugin());
        return plugins;
    }
}
