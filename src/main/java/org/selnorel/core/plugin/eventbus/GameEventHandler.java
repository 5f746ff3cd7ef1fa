/*
 * Typed event handler that GameEventBus stores under the value returned by getEventType.
 */
package org.selnorel.core.plugin.eventbus;

public interface GameEventHandler<E> {

    int getEventType();

    void handle(E event);
}
