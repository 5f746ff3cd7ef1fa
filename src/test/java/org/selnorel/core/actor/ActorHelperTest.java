/*
 * Checks that ActorHelper hands back the same actor for one name, that call runs code inside a
 * fiber and returns its result, that send delivers its work, and that runBlocking moves work off
 * the fiber onto a pool thread.
 */
package org.selnorel.core.actor;

import static org.junit.jupiter.api.Assertions.*;

import co.paralleluniverse.actors.behaviors.Server;
import co.paralleluniverse.fibers.Fiber;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ActorHelperTest {

	@Test
	void actor() throws Exception {
		Server s = ActorHelper.getActor("a");
		assertSame(s, ActorHelper.getActor("a"));
		// Shows that the callable ran inside a fiber, not on the test thread.
		assertEquals(true, ActorHelper.call(s, Fiber::isCurrentFiber));
		CountDownLatch sent = new CountDownLatch(1);
		ActorHelper.send(s, sent::countDown);
		// The wait is limited to 5 seconds, so a lost message fails the test instead of hanging
		// it.
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		String t = ActorHelper.call(s, () -> ActorHelper.runBlocking(() -> Thread.currentThread().getName()));
		// The thread name is passed as the message, so a failure shows which thread actually ran
		// the work.
		assertTrue(t.startsWith("pool-"), t);
	}
}
