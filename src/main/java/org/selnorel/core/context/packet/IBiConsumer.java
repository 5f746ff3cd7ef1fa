package org.selnorel.core.context.packet;

import co.paralleluniverse.fibers.SuspendExecution;

/**
 * Two-argument callback that may throw SuspendExecution, so a Quasar fiber can suspend inside the
 * performer.
 */
public interface IBiConsumer<T, U> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     */
    void accept(T t, U u) throws SuspendExecution, InterruptedException;

}
