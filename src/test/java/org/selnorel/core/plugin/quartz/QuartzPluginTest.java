/*
 * Starts QuartzPlugin with a three-thread pool and reads its Scheduler by reflection. It then
 * drives three counting jobs through adding, retiming, pausing, resuming and removal. Each
 * CountJob run adds one to the counter keyed by the k value in its job data, and runsAgain waits
 * for a counter to grow, so each step is judged by whether the job keeps firing. Jobs c and i
 * share group g while o sits in group h, which keeps group operations apart from single-job ones.
 */
package org.selnorel.core.plugin.quartz;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.util.ReflectUtil;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class QuartzPluginTest {
	/**
	 * Concurrent map, because jobs update it from scheduler threads.
	 */
	static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();

	public static class CountJob implements Job {
		public void execute(JobExecutionContext c) {
			RUNS.computeIfAbsent(c.getMergedJobDataMap().getString("k"), x -> new AtomicInteger()).incrementAndGet();
		}
	}

	/**
	 * Unseen keys read as a fresh zero that is not stored.
	 */
	static int runs(String k) {
		return RUNS.getOrDefault(k, new AtomicInteger()).get();
	}

	/** 等任务k再运行times次，最多10秒 */
	static void runsAgain(String k, int times) throws InterruptedException {
		// The target is counted from the current number of runs, so earlier runs do not count:
		// with 5 runs so far and times 3, it waits for 8.
		int n = runs(k) + times;
		for (long end = System.currentTimeMillis() + 10000; runs(k) < n && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// The job key is the failure message, naming the job that stalled.
		assertTrue(runs(k) >= n, k);
	}

	@Test
	void jobs() throws Exception {
		PluginServer.run(getClass(), "plugins: {quartz: {org.quartz.threadPool.threadCount: '3'}}", QuartzPlugin::new);
		QuartzPlugin q = ServerPlugins.me().getPlugin(QuartzPlugin.class);
		Scheduler s = (Scheduler) ReflectUtil.getFieldValue(q, "scheduler");
		TriggerKey c = TriggerKey.triggerKey("c", "g"), i = TriggerKey.triggerKey("i", "g"), o = TriggerKey.triggerKey("o", "h");
		Date now = new Date();
		// A cron trigger that fires every second, starting now.
		q.addJob("c", "g", now, "* * * * * ?", CountJob.class, Map.of("k", "c"));
		q.addJob("i", "g", now, 50, -1, CountJob.class, Map.of("k", "i"));
		// Same interval and count arguments as i, but in group h.
		q.addJob("o", "h", now, 50, -1, CountJob.class, Map.of("k", "o"));
		runsAgain("c", 1);
		runsAgain("i", 3);
		runsAgain("o", 3);
		// Swaps the trigger kinds: c gets the simple form, and i gets a cron expression for a
		// single instant in 2099, so it stops firing for now.
		q.modifyTime("c", "g", now, 50, -1);
		q.modifyTime("i", "g", now, "0 0 0 1 1 ? 2099");
		runsAgain("c", 3);
		assertEquals("0 0 0 1 1 ? 2099", ((CronTrigger) s.getTrigger(i)).getCronExpression());

		// Pausing by name and group affects only o, and c stays NORMAL.
		q.pauseJob("o", "h");
		assertEquals(TriggerState.PAUSED, s.getTriggerState(o));
		assertEquals(TriggerState.NORMAL, s.getTriggerState(c));
		q.resumeJob("o", "h");
		runsAgain("o", 3);
		// Pausing by group alone pauses both g triggers, while runsAgain shows o still firing.
		q.pauseJob("g");
		assertEquals(TriggerState.PAUSED, s.getTriggerState(c));
		assertEquals(TriggerState.PAUSED, s.getTriggerState(i));
		runsAgain("o", 3);
		q.resumeJob("g");
		runsAgain("c", 3);
		// Pausing everything pauses triggers in both groups; after resumeAllJob both c and o must
		// fire again.
		q.pauseAllJob();
		assertEquals(TriggerState.PAUSED, s.getTriggerState(c));
		assertEquals(TriggerState.PAUSED, s.getTriggerState(o));
		q.resumeAllJob();
		runsAgain("c", 3);
		runsAgain("o", 3);

		q.removeJob("o", "h");
		// Removing a job deletes both its trigger and its job detail, and c firing afterwards
		// shows the other jobs are untouched.
		assertFalse(s.checkExists(o) || s.checkExists(JobKey.jobKey("o", "h")));
		runsAgain("c", 3);
		q.removeJob("g");
		assertFalse(s.checkExists(c) || s.checkExists(i) || s.checkExists(JobKey.jobKey("c", "g")));

		// stop must return true, with the scheduler shut down by the time it returns.
		assertTrue(q.stop());
		assertTrue(s.isShutdown());
	}
}
