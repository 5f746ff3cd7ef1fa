/*
 * Runs the example RPC server in this JVM against an embedded ZooKeeper. It checks registration,
 * calls from a separate client process, recovery after ZooKeeper restarts and sessions expire, and
 * shutdown. Test methods run in name order, t0 to t4, and share the one server, the ZooKeeper
 * factory and the stale client. Each test therefore builds on the state the earlier ones leave
 * behind. Before the server starts, another session creates an ephemeral node at the server's own
 * address, so registration has to cope with a node that already exists.
 */
package org.selnorel.core.plugin.rpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.*;
import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.plugin.rpc.client.RpcClient;
import org.selnorel.core.plugin.rpc.client.RpcProxy;
import org.selnorel.core.plugin.rpc.registry.zookeeper.ZooKeeperServiceDiscovery;
import org.selnorel.core.plugin.zookeeper.StateListener;
import org.selnorel.core.plugin.zookeeper.ZooKeeperPlugin;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.example.rpc.*;
import org.selnorel.example.rpc.client.RpcClientMain;

/**
 * 本JVM运行示例RPC服务端(rpc-example-server.yml)，ZooKeeper内嵌在127.0.0.1:17100
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RpcPluginTest {

    /**
     * The registry path is the interface name with -v1 appended, the same form that the error in
     * t2 shows for Runnable.
     */
    static final String NAME = CalcService.class.getName() + "-v1", ADDR = "127.0.0.1:17101";
    static File dir;
    /**
     * t3 replaces this with a new factory, so any later code must read the field rather than keep
     * the old reference.
     */
    static ServerCnxnFactory zk;
    /**
     * Kept open until t1 closes it, so its ephemeral node lasts through server startup.
     */
    static ZkClient stale;
    /**
     * Built with its YAML when the class loads; t4 stops it.
     */
    static RpcExampleBootstrap server = new RpcExampleBootstrap("rpc-example-server.yml");

    static ServerCnxnFactory startZk() throws Exception {
        ServerCnxnFactory f = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 17100), 60);
        f.startup(new ZooKeeperServer(dir, dir, 2000));
        return f;
    }

    /**
     * Polls every 100 ms for up to 30 seconds, then asserts once more so that a timeout fails the
     * test.
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ok.getAsBoolean());
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("zk").toFile();
        zk = startZk();
        // 上次运行留下、尚未过期的同地址节点
        stale = new ZkClient("127.0.0.1:17100", 6000, 5000);
        // Creates any missing parent nodes.
        stale.createPersistent("/registry/" + NAME, true);
        stale.createEphemeral("/registry/" + NAME + "/" + ADDR, ADDR);
        Artifact.run(server, new String[0]);
    }

    @Test
    void t0StartFailsWhenThePortIsTaken() {
        RpcPlugin second = new RpcPlugin();
        // The running server already holds the port, so this second plugin's start returns false,
        // and stop must still be callable afterwards.
        assertFalse(second.start());
        second.stop();
    }

    @Test
    void t1RegistersServicesInZooKeeperAndIoc() {
        // After the stale session closes, the registry must still list exactly ADDR, so the
        // server's registration outlives the stale node.
        stale.close();
        assertEquals(List.of(ADDR), ServerPlugins.me().getPlugin(ZooKeeperPlugin.class).getClient().getChildren("/registry/" + NAME));
        // The implementation is also registered in the IoC plugin under the interface name.
        assertInstanceOf(CalcServiceImpl.class, ServerPlugins.me().getPlugin(IocPlugin.class).getService(CalcService.class.getName()));
    }

    @Test
    void t2CallsFromAnotherProcess() throws Exception {
        File out = File.createTempFile("rpc", ".txt");
        // The client runs in its own JVM on this classpath, with output and errors sent to a temp
        // file; the flag exports a JDK-internal package to the classpath code.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
                "java.base/sun.security.action=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                RpcClientMain.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Waits up to 90 seconds, and the finally kills the child if it is still running.
            assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
        String s = Files.readString(out.toPath());
        // Two sums, and a division by zero whose ArithmeticException reaches the client wrapped in
        // a RuntimeException.
        for (String line : List.of("add(1, 2) = 3\n", "add(20, 22) = 42\n", "div(1, 0) threw java.lang.RuntimeException: java.lang.ArithmeticException: / by zero\n")) {
            assertTrue(s.contains(line), s);
        }
        RpcProxy proxy = ServerPlugins.me().getPlugin(RpcPlugin.class).getRpcProxy();
        // A proxy for a service no one has registered fails on its first call with this message,
        // built from the interface name and -v1.
        assertEquals("can not find any address of service: java.lang.Runnable-v1",
                assertThrows(RuntimeException.class, () -> proxy.create(Runnable.class).run()).getMessage());
    }

    @Test
    void t3ReRegistersOnNewSession() throws Exception {
        // Copy-on-write, because ZooKeeper state callbacks add to it from another thread while the
        // test reads it.
        List<Integer> states = new CopyOnWriteArrayList<>();
        ServerPlugins.me().getPlugin(ZooKeeperPlugin.class).addStateListener(states::add);
        // Stopping the server brings DISCONNECTED; a new factory on the same port and dir lets the
        // client come back, bringing CONNECTED.
        zk.shutdown();
        await(() -> states.contains(StateListener.DISCONNECTED));
        zk = startZk();
        await(() -> states.contains(StateListener.CONNECTED));
        // Closing every session on the server expires the plugin's session, which must make it
        // open a new one and report RECONNECTED.
        for (ServerCnxn c : zk.getConnections()) {
            zk.getZooKeeperServer().closeSession(c.getSessionId());
        }
        await(() -> states.contains(StateListener.RECONNECTED));
        assertEquals(List.of(StateListener.DISCONNECTED, StateListener.CONNECTED, StateListener.DISCONNECTED), states.subList(0, 3));
        // discover may throw while no address is registered, so this retries until the server has
        // re-registered on its new session.
        await(() -> {
            try {
                return ADDR.equals(new ZooKeeperServiceDiscovery().discover(NAME));
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    @Test
    void t4StopClosesClientsAndEventLoops() throws Exception {
        // One call made after all the session changes proves the proxy still works before the
        // stop.
        assertEquals(5, ServerPlugins.me().getPlugin(RpcPlugin.class).getRpcProxy().create(CalcService.class).add(2, 3));
        server.stop();
        // Stopping the server must leave every cached RPC client inactive and end every
        // nioEventLoopGroup thread, which is Netty's default thread name.
        assertTrue(RpcProxy.clients.values().stream().noneMatch(RpcClient::isActive));
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("nioEventLoopGroup")));
    }
}
