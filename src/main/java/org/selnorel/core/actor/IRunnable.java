/*
 * Task with no result whose run may suspend a Quasar fiber.
 */
package org.selnorel.core.actor;

import co.paralleluniverse.fibers.SuspendExecution;

public interface IRunnable {
	void run() throws InterruptedException, SuspendExecution;
}
