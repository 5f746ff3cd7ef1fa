/*
 * Suspendable task with no result, which ActorDemo passes to its run method.
 */
package org.selnorel.core.actor;

import co.paralleluniverse.fibers.SuspendExecution;

public interface MyRunnable {

	void run() throws SuspendExecution, InterruptedException;
}
