/*
 * Static helpers around Quasar server actors. getActor looks up or registers a GameActor under a
 * name. call and send pass ICallable and IRunnable messages to that actor, either waiting for a
 * reply or not, and runBlocking moves blocking work onto a shared ten-thread pool.
 */
package org.selnorel.core.actor;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import co.paralleluniverse.actors.ActorRegistry;
import co.paralleluniverse.actors.behaviors.Server;
import co.paralleluniverse.common.util.CheckedCallable;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.fibers.SuspendExecution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ActorHelper {
	private static final Log log = LogFactory.get(ActorHelper.class);

	@SuppressWarnings("rawtypes")
	static Map<String, Server> actors = new ConcurrentHashMap<>();

	@SuppressWarnings("rawtypes")
	public static Server getActor(String name) {
		try {
			// Registration is keyed by name, so repeated calls with the same name reach the same
			// actor; on failure the error is logged and null is returned.
			return (Server) ActorRegistry.getOrRegisterActor(name, () -> new GameActor(new ActorHandler()));
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T call(Server server, ICallable callable) throws SuspendExecution, InterruptedException {
		return (T)server.call(callable);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void send(Server server, IRunnable runnable) {
		// trySend does not wait for the message to be handled.
		server.trySend(runnable);
	}
	
	static ExecutorService executorService = ThreadUtil.newExecutor(10);
	@SuppressWarnings("unchecked")
	public static <V> V runBlocking(CheckedCallable callable) throws InterruptedException, SuspendExecution {
		return (V) FiberAsync.runBlocking(executorService, callable);
	}
}
