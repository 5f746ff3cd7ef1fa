/*
 * Starts a plugin server with AkkaPlugin and checks actor lookup, scheduling and shutdown against
 * it. Looking up by class, or by name plus class, must give back the same ActorRef on a repeat
 * call and a different ref for any other key. Scheduled Runnables reach RunActor's receive, which
 * runs them and so counts down the latches. Stopping the plugin must leave the shared actor system
 * already terminated.
 */
package org.selnorel.core.plugin.akka;

import static org.junit.jupiter.api.Assertions.*;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Cancellable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class AkkaPluginTest {

	/** 执行收到的Runnable消息 */
	public static class RunActor extends AbstractActor {
		public Receive createReceive() {
			// Only Runnable messages are matched, so any other message type goes unhandled.
			return receiveBuilder().match(Runnable.class, Runnable::run).build();
		}
	}

	public static class OtherActor extends RunActor {
	}

	@Test
	void actors() throws Exception {
		PluginServer.run(getClass(), "{}", AkkaPlugin::new);
		AkkaPlugin a = ServerPlugins.me().getPlugin(AkkaPlugin.class);
		ActorRef r = a.getActor(RunActor.class);
		assertSame(r, a.getActor(RunActor.class));
		// OtherActor behaves exactly like RunActor, so getting a distinct ref here shows the cache
		// is keyed by the exact class.
		assertNotSame(r, a.getActor(OtherActor.class));
		ActorRef n = a.getActor("n", RunActor.class);
		assertSame(n, a.getActor("n", RunActor.class));
		assertNotSame(r, n);

		CountDownLatch once = new CountDownLatch(1), repeat = new CountDownLatch(3);
		a.scheduleOnce(n, 10, once::countDown);
		// The repeating task must tick three times before repeat reaches zero, and the one-shot
		// task must run once.
		Cancellable c = a.schedule(r, 0, 20, repeat::countDown);
		assertTrue(once.await(5, TimeUnit.SECONDS) && repeat.await(5, TimeUnit.SECONDS));
		c.cancel();
		assertTrue(a.stop());
		// isCompleted is checked without waiting, so stop() must not return until the actor system
		// has terminated.
		assertTrue(AkkaPlugin.system.whenTerminated().isCompleted());
	}
}
