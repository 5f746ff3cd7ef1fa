/*
 * Supplies identifiers through getId, leaving the returned type to each implementation.
 */
package org.selnorel.core.context.id;

public interface IDFactory {

    public Object getId();
}
