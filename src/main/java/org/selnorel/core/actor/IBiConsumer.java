package org.selnorel.core.actor;

import co.paralleluniverse.fibers.SuspendExecution;

/**
 * Like BiConsumer but may throw SuspendExecution, so fibers can suspend inside it.
 */
public interface IBiConsumer<T, U> {
	
	/**
	 * Performs this operation on the given arguments.
	 *
	 * @param t
	 *            the first input argument
	 * @param u
	 *            the second input argument
	 */
	void accept(T t, U u) throws SuspendExecution, InterruptedException;
}
