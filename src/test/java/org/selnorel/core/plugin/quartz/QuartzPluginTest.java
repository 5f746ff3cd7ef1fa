package org.selnorel.core.plugin.quartz;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class QuartzPluginTest {
	static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();

	public static class CountJob implements Job {
		public void execute(JobExecutionContext c) {
			String k = c.getMergedJobDataMap().getString("k");
			try {
				Thread.sleep(k.equals("slow") ? 800 : 0);
			} catch (InterruptedException e) {
				return;
			}
			RUNS.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
		}
	}

	/** 运行次数在一段时间内的增量 */
	static int grow(String k, long ms) throws InterruptedException {
		Thread.sleep(100);
		int n = RUNS.getOrDefault(k, new AtomicInteger()).get();
		Thread.sleep(ms);
		return RUNS.getOrDefault(k, new AtomicInteger()).get() - n;
	}

	@Test
	void jobs() throws Exception {
		PluginServer.run(getClass(), "plugins: {quartz: {org.quartz.threadPool.threadCount: '3'}}", QuartzPlugin::new);
		QuartzPlugin q = ServerPlugins.me().getPlugin(QuartzPlugin.class);
		Date now = new Date();
		q.addJob("c", "g", now, "* * * * * ?", CountJob.class, Map.of("k", "c"));
		q.addJob("i", "g", now, 50, -1, CountJob.class, Map.of("k", "i"));
		q.addJob("o", "h", now, 50, -1, CountJob.class, Map.of("k", "o"));
		assertTrue(grow("c", 1500) > 0 && grow("i", 300) > 2 && grow("o", 300) > 2);
		q.modifyTime("c", "g", now, 50, -1);
		q.modifyTime("i", "g", now, "0 0 0 1 1 ? 2099");
		assertTrue(grow("c", 300) > 2);
		assertEquals(0, grow("i", 300));

		q.pauseJob("o", "h");
		assertTrue(grow("o", 300) == 0 && grow("c", 300) > 2);
		q.resumeJob("o", "h");
		assertTrue(grow("o", 300) > 2);
		q.pauseJob("g");
		assertTrue(grow("c", 300) == 0 && grow("o", 300) > 2);
		q.resumeJob("g");
		assertTrue(grow("c", 300) > 2);
		q.pauseAllJob();
		assertTrue(grow("c", 300) + grow("o", 300) == 0);
		q.resumeAllJob();
		assertTrue(grow("c", 300) > 2 && grow("o", 300) > 2);

		q.removeJob("o", "h");
		assertTrue(grow("o", 300) == 0 && grow("c", 300) > 2);
		q.removeJob("g");
		assertEquals(0, grow("c", 300));

		q.addJob("s", "h", new Date(), 50, 0, CountJob.class, Map.of("k", "slow"));
		Thread.sleep(300);
		assertTrue(q.stop());
		assertEquals(1, RUNS.get("slow").get());
	}
}
