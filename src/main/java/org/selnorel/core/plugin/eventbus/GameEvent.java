/*
 * Base type for every event pushed through GameEventBus; eventId has no setter here.
 */
package org.selnorel.core.plugin.eventbus;

public abstract class GameEvent {

    private long eventId;


    public long getEventId() {
        return eventId;
    }
}
