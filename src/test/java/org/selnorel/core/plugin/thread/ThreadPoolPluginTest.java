package org.selnorel.core.plugin.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.yaml.snakeyaml.Yaml;

public class ThreadPoolPluginTest {

	@Test
	void pools() throws Exception {
		// The repeated "fixed" name and the "Bogus" type are deliberate. The first "fixed" entry
		// is the one kept (core size 2 below), and an unknown type leaves no pool under its name.
		PluginServer.run(getClass(), "plugins: {thread: [{name: single, type: Single, shutdownTimeOut: 1000},"
				+ " {name: fixed, type: Fixed, count: 2, shutdownTimeOut: 300}, {name: fixed, type: Fixed, count: 5},"
				+ " {name: cached, type: Cached, shutdownTimeOut: 1000}, {name: sched, type: Scheduled, count: 1, shutdownTimeOut: 1000},"
				+ " {name: bad, type: Bogus}]}", ThreadPoolPlugin::new);
		ThreadPoolPlugin t = ServerPlugins.me().getPlugin(ThreadPoolPlugin.class);
		for (String n : List.of("single", "fixed", "cached", "sched")) {
			// Each pool names its threads after the pool, so a task's thread name starts with the
			// pool name.
			assertTrue(t.getExecutorService(n).submit(() -> Thread.currentThread().getName()).get().startsWith(n));
		}
		assertNull(t.getExecutorService("bad"));
		assertEquals(2, ((ThreadPoolExecutor) t.getExecutorService("fixed")).getCorePoolSize());
		ScheduledExecutorService s = t.getExecutorService("sched");
		assertEquals("later", s.schedule(() -> "later", 20, TimeUnit.MILLISECONDS).get());

		// This task sleeps far longer than any shutdownTimeOut. stop() must interrupt it, return
		// within 5 s, and leave the future failed.
		Future<?> busy = t.getExecutorService("fixed").submit(() -> {
			Thread.sleep(60000);
			return null;
		});
		long start = System.currentTimeMillis();
		assertTrue(t.stop());
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertThrows(ExecutionException.class, busy::get);
		for (String n : List.of("single", "fixed", "cached", "sched")) {
			assertTrue(t.getExecutorService(n).isShutdown());
		}
	}

	@Test
	void failingPoolFailsStart() {
		// A Fixed pool with count 0 cannot be built, and start() reports this by returning false.
		ServerConfig.me().merge(new Yaml().loadAs("plugins: {thread: [{name: zero, type: Fixed, count: 0}]}", Map.class));
		assertFalse(new ThreadPoolPlugin().start());
	}
}
