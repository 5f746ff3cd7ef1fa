/*
 * Value-returning task whose call may suspend a Quasar fiber.
 */
package org.selnorel.core.actor;

import co.paralleluniverse.fibers.SuspendExecution;

public interface ICallable<V> {

	V call() throws SuspendExecution, InterruptedException;
}
