/*
 * Checks three things: how server config merges and is looked up by dotted path, the context
 * attribute accessors with their defaults and failures, and IOC injection of an RPC service by its
 * interface. Each test hands the shared ServerConfig or ServerContext singleton to a new
 * DefaultServerMirror before using it.
 */
package org.selnorel.core.server;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.net.NetUtil;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.selnorel.core.plugin.ioc.Autowired;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.selnorel.example.rpc.CalcService;
import org.selnorel.example.rpc.CalcServiceImpl;

class ServerContextTest {

    @Test
    void configDeepGetsThroughMergedMaps() {
        ServerConfig config = ServerConfig.me();
        new DefaultServerMirror().config(config);
        Map<String, Object> game = new HashMap<>();
        game.put("attribute", new HashMap<>(Map.of("serverId", "s1")));
        game.put("plugins", new HashMap<>(Map.of("netty", new HashMap<>(Map.of("port", 1, "model", "tcp")))));
        config.merge(game);
        // This second merge sets only port. The later assertion still finds model "tcp", so nested
        // maps are merged key by key rather than replaced whole.
        config.merge(Map.of("plugins", Map.of("netty", Map.of("port", 2))));
        assertEquals(List.of("s1", true, 2, "tcp"), Arrays.asList(config.deepGet("attribute.serverId"),
                config.deepGet("attribute.debug"), config.deepGet("plugins.netty.port"), config.deepGet("plugins.netty.model")));
        // A path whose middle key ("rpc") is absent yields null instead of throwing.
        assertNull(config.deepGet("plugins.rpc.port"));
    }

    @Test
    void contextAttributesAndAddresses() {
        ServerContext context = ServerContext.me();
        new DefaultServerMirror().context(context);
        // The defaults after the mirror are: debug on, empty server name, and no serverId, so
        // serverId() throws.
        assertTrue(context.isDebug());
        assertEquals("", context.serverName());
        assertThrows(RuntimeException.class, context::serverId);
        // A blank rootPackage counts as unset and makes rootPackage() throw.
        context.getAttribute().put("rootPackage", " ");
        assertThrows(RuntimeException.class, context::rootPackage);
        // debug is stored as the string "false" and isDebug() still reads it as false.
        context.getAttribute().put("debug", "false");
        context.getAttribute().put("serverId", "7");
        assertEquals("7", context.serverId());
        assertFalse(context.isDebug());
        assertEquals(NetUtil.getLocalhostStr(), context.localIP());
        // The first localIP() call leaves the resolved address in the attribute map under
        // "localIp".
        assertEquals(context.localIP(), context.getAttribute().get("localIp"));
        context.getAttribute().put("remoteIp", "203.0.113.9");
        assertEquals("203.0.113.9", context.remoteIP());
    }

    static class Holder {
        @Autowired CalcService calc;
    }

    @Test
    void iocInjectsRpcServiceByInterface() {
        new DefaultServerMirror().context(ServerContext.me());
        // IocPlugin.start scans the package named by the rootPackage attribute, so it has to be
        // set before start.
        ServerContext.me().getAttribute().put("rootPackage", "org.selnorel.example.rpc");
        IocPlugin ioc = new IocPlugin();
        assertTrue(ioc.start());
        // The field is typed by the CalcService interface, and injection fills it with the
        // implementation found in the scanned package.
        assertInstanceOf(CalcServiceImpl.class, ioc.inject(new Holder()).calc);
    }
}
