/*
 * Starts the example game server once for the whole class through GameBootstrap with command-line
 * arguments, then tests it from outside. The tests cover config precedence, IOC lookup,
 * length-prefixed TCP packets on port 17001, a DispatcherPlugin built by hand, a port clash,
 * closing of idle connections, and WebSocket text on port 17002. All tests share the running
 * server and the ServerContext singleton, so a test that changes an attribute puts it back. After
 * the last test the server is stopped and the TCP port must refuse connections.
 */
package org.selnorel.example.game;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import cn.hutool.core.util.ReflectUtil;
import io.netty.buffer.Unpooled;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import org.selnorel.core.constant.ArtifactErrorCode;
import org.selnorel.core.context.bytebuf.NetworkByteBuff;
import org.selnorel.core.context.packet.NetworkHeader;
import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.session.*;
import org.selnorel.core.lang.IModule;
import org.selnorel.core.plugin.dispatcher.*;
import org.selnorel.core.plugin.ioc.*;
import org.selnorel.core.plugin.netty.handler.WebSocketHandler;
import org.selnorel.core.plugin.netty.server.NettySocketServer;
import org.selnorel.core.server.*;
import org.slf4j.LoggerFactory;

class GameServerTest {
    static GameBootstrap boot = new GameBootstrap();

    @BeforeAll
    static void start() {
        // The key=value arguments set serverId 7, which is then seen in place of any yml value.
        boot.start(new String[]{"serverId=7", "rootPackage=org.selnorel.example.game"});
    }

    @AfterAll
    static void stop() {
        boot.stop();
        // Once stopped, nothing listens on 17001, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 17001));
    }

    @Test
    void startsWithArgsOverDefaultYml() {
        ServerContext c = ServerContext.me();
        assertEquals(ServerStatusEnum.RUNNING, c.getStatus());
        assertEquals("7", c.serverId());
        // The arguments give no server name, so "example-game" comes from the default yml.
        assertEquals("example-game", c.serverName());
        // Blanks rootPackage to check that IocPlugin refuses to start. The next statement restores
        // it, because later tests use the same context.
        c.getAttribute().put("rootPackage", " ");
        assertEquals("not set rootPackage", assertThrows(RuntimeException.class, () -> new IocPlugin().start()).getMessage());
        c.getAttribute().put("rootPackage", "org.selnorel.example.game");
    }

    static class Holder {
        /**
         * The same module is requested three ways: by class name string, by concrete class and by
         * interface.
         */
        @Autowired("org.selnorel.example.game.GameModule") Object byName;
        @Autowired GameModule byClass;
        @Autowired IModule byInterface;
    }

    @Test
    void iocInjectsByNameClassAndInterface() {
        IocPlugin ioc = ServerPlugins.me().getPlugin(IocPlugin.class);
        Holder h = ioc.inject(new Holder());
        Object m = ioc.getService(GameModule.class);
        assertNotNull(m);
        // assertSame shows that all three lookups return the single registered instance.
        assertSame(m, h.byName);
        assertSame(m, h.byClass);
        assertSame(m, h.byInterface);
    }

    /**
     * Writes one frame: a 4-byte big-endian length from writeInt, then the encoded packet bytes.
     */
    static void send(DataOutputStream out, int id, int type, int module, String name) throws IOException {
        NetworkPacket p = new NetworkPacket();
        p.setHeader(NetworkHeader.ID, id);
        p.setHeader(NetworkHeader.TYPE, type);
        p.setHeader(NetworkHeader.MODULE, module);
        // A null name leaves the body empty, which the module then fails on.
        if (name != null) p.getBody().writeString(name);
        byte[] b = p.toByteBuff(new NetworkByteBuff(Unpooled.buffer())).array();
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Reads one length-prefixed frame, decodes it, and checks that the reply echoes the request id
     * and carries the expected status.
     */
    static NetworkPacket read(DataInputStream in, int id, int status) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        NetworkPacket p = new NetworkPacket().forByteBuff(new NetworkByteBuff(Unpooled.wrappedBuffer(b)));
        assertEquals(id, p.getHeader(NetworkHeader.ID));
        assertEquals(status, p.getHeader(NetworkHeader.STATUS));
        return p;
    }

    @Test
    void tcpPacketsAreDispatched() throws IOException {
        try (Socket s = new Socket("localhost", 17001)) {
            s.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The heartbeat gets no reply, so the next frame read must already belong to id 2.
            send(out, 1, 2, 1, "beat"); // heartbeat: stopped by the interceptor, no reply
            send(out, 2, 1, 1, "Ann");
            assertEquals("hello, Ann", read(in, 2, 0).getBody().readString());
            send(out, 3, 1, 1, "Bob");
            assertEquals("hello, Bob", read(in, 3, 0).getBody().readString());
            // Module 99 has no handler, so the reply status is NOT_FOND_ACTION.
            send(out, 4, 1, 99, "x");
            read(in, 4, ArtifactErrorCode.NOT_FOND_ACTION);
            send(out, 5, 1, 1, null); // module fails on an empty body
            read(in, 5, ArtifactErrorCode.UNKNOWN_ERROR);
        }
    }

    @Test
    void dispatcherFromConfigWithoutExecutorRunsModules() {
        // The interceptor is named by class name and no executor is set. The assertions right
        // after disp find the reply already sent, so dispatch finishes inside the call.
        DispatcherPluginConfig cfg = new DispatcherPluginConfig();
        cfg.setInterceptor(HeartbeatInterceptor.class.getName());
        DispatcherPlugin d = new DispatcherPlugin(cfg);
        assertTrue(d.start());
        List<NetworkPacket> sent = new ArrayList<>();
        // Every method call on this proxy Session counts as a send and records its first argument
        // as a packet.
        Session s = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Session.class}, (o, m, a) -> {
            sent.add((NetworkPacket) a[0]);
            return null;
        });
        NetworkPacket beat = new NetworkPacket(), hello = new NetworkPacket();
        beat.setHeader(NetworkHeader.TYPE, NetworkHeader.TYPE_HEARTBEAT);
        beat.setHeader(NetworkHeader.MODULE, 1);
        beat.getBody().writeString("beat");
        d.disp(s, beat);
        hello.setHeader(NetworkHeader.MODULE, 1);
        hello.getBody().writeString("Ann");
        d.disp(s, hello);
        // Only hello is recorded. The module writes its reply into that same packet object,
        // setting status 0 and a new body.
        assertEquals(List.of(hello), sent);
        assertEquals(0, hello.getHeader(NetworkHeader.STATUS));
        assertEquals("hello, Ann", hello.getBody().readString());
    }

    @Test
    void tcpServerWithoutHeartbeatFailsOnBusyPort() {
        NettySocketServer server = new NettySocketServer();
        // The running game server already holds 17001, so startup must throw. The finally block
        // shuts down whatever was set up.
        server.init(Map.of("name", "busy", "port", 17001));
        try {
            assertThrows(RuntimeException.class, server::startup);
        } finally {
            server.shutdown();
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails the
     * test.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void idleConnectionIsClosedAndItsSessionRemoved() throws Exception {
        // Reads the private static SESSIONS map by reflection to watch live sessions.
        Map<String, Session> sessions = (Map) ReflectUtil.getFieldValue(SessionManager.class, "SESSIONS");
        try (Socket s = new Socket("localhost", 17001)) {
            // A session matches when its remote address equals this client's local address.
            BooleanSupplier has = () -> sessions.values().stream().anyMatch(x -> x.remoteAddress().equals(s.getLocalSocketAddress()));
            until(has);
            s.setSoTimeout(8000);
            // read() returns -1 once the server closes the idle connection. The 8 s timeout bounds
            // the wait and otherwise fails the test with an exception.
            assertEquals(-1, s.getInputStream().read());
            until(() -> !has.getAsBoolean());
        }
    }

    @Test
    void webSocketTextFrameIsLogged() throws Exception {
        CountDownLatch logged = new CountDownLatch(1);
        // Counts down only when the exact sent text is logged.
        AppenderBase<ILoggingEvent> logs = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent e) {
                if ("hi there".equals(e.getFormattedMessage())) logged.countDown();
            }
        };
        logs.start();
        ((Logger) LoggerFactory.getLogger(WebSocketHandler.class)).addAppender(logs);
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:17002/"), new WebSocket.Listener() {}).join();
        ws.sendText("hi there", true).join();
        assertTrue(logged.await(10, TimeUnit.SECONDS));
        // abort drops the connection without a close handshake.
        ws.abort();
    }
}
