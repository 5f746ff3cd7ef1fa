/*
 * Receiver that GameEventBus calls with events from push and asynPush.
 */
package org.selnorel.core.plugin.eventbus;

public interface GameEventListener {

    void handle(GameEvent event);
}
