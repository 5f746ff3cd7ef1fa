/*
 * Runs GameEventPlugin so that it finds the listener classes here, then pushes events through its
 * bus. Each listener records its simple name into GOT, together with whether it ran on the test
 * thread. A synchronous push must run listeners on the caller thread, while asynPush must run them
 * on another thread. take gathers and sorts the results, so the order between listeners does not
 * matter.
 */
package org.selnorel.core.plugin.eventbus;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.thread.GlobalThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class GameEventPluginTest {
	static final BlockingQueue<String> GOT = new LinkedBlockingQueue<>();
	/**
	 * Set to the test thread before the server starts, so listeners can compare against it.
	 */
	static Thread caller;

	/** 记录监听者类名与是否在推送者线程上 */
	public static class A implements GameEventListener {
		public void handle(GameEvent e) {
			GOT.add(getClass().getSimpleName() + (Thread.currentThread() == caller));
		}
	}

	public static class B extends A {
	}

	/**
	 * Handler for event type 1 whose handle does nothing, so it adds nothing to GOT.
	 */
	public static class H implements GameEventHandler<GameEvent> {
		public int getEventType() {
			return 1;
		}

		public void handle(GameEvent e) {
		}
	}

	/** 抽象类与子接口：扫描时跳过 */
	public static abstract class Base implements GameEventListener {
	}

	public interface SubHandler extends GameEventHandler<GameEvent> {
	}

	/**
	 * Waits up to 5 seconds for each entry. A poll that times out yields null, and the test then
	 * fails. The list is sorted in natural order.
	 */
	static List<String> take(int n) throws InterruptedException {
		List<String> l = new ArrayList<>();
		while (l.size() < n) {
			l.add(GOT.poll(5, TimeUnit.SECONDS));
		}
		l.sort(null);
		return l;
	}

	@Test
	void events() throws Exception {
		caller = Thread.currentThread();
		PluginServer.run(getClass(), "{}", GameEventPlugin::new);
		GameEventBus bus = ServerPlugins.me().getPlugin(GameEventPlugin.class).getEventBus();
		GameEvent e = new GameEvent() {
		};
		bus.push(e);
		assertEquals(List.of("Atrue", "Btrue"), take(2));
		// Pushing to B.class reaches only B, even though B extends A.
		bus.push(B.class, e);
		assertEquals(List.of("Btrue"), take(1));
		bus.asynPush(e);
		assertEquals(List.of("Afalse", "Bfalse"), take(2));
		// Pushing to a listener instance reaches only that listener.
		bus.asynPush(new B(), e);
		assertEquals(List.of("Bfalse"), take(1));
		// 等异步推送的线程池跑完，再确认没有多送的
		GlobalThreadPool.shutdown(false);
		assertTrue(GlobalThreadPool.getExecutor().awaitTermination(5, TimeUnit.SECONDS));
		GlobalThreadPool.init();
		assertTrue(GOT.isEmpty());
	}
}
