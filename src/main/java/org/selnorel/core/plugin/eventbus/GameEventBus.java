/*
 * Keeps listeners keyed by their class name and handlers keyed by event type. Events go either to
 * all listeners or to the one listener registered under a given class. push delivers on the
 * caller's thread, and asynPush hands the same delivery to a hutool pool thread.
 */
package org.selnorel.core.plugin.eventbus;

import cn.hutool.core.thread.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

public class GameEventBus {

    /**
     * Keyed by class name, so registering a second instance of the same class replaces the first.
     */
    private Map<String, GameEventListener> listeners;

    /**
     * One handler per event type; a later registration for the same type replaces the earlier one.
     */
    private Map<Integer, GameEventHandler> handlers;

    public GameEventBus() {
        listeners = new HashMap<>();
        handlers = new HashMap<>();
    }

    public void registerListener(GameEventListener listener) {
        listeners.put(listener.getClass().getName(), listener);
    }

    public void registerHandler(GameEventHandler handler) {
        handlers.put(handler.getEventType(), handler);
    }

    public void unregisterListener(GameEventListener listener) {
        // Removal is by class name, so passing any instance of the registered class removes it.
        listeners.remove(listener.getClass().getName());
    }

    public void unregisterHandler(GameEventHandler handler) {
        handlers.remove(handler.getEventType());
    }

    public void push(GameEvent event) {
        for (Map.Entry<String, GameEventListener> e : listeners.entrySet()) {
            // A listener that throws stops this loop, so listeners after it receive nothing for
            // this event.
            e.getValue().handle(event);
        }
    }

    public void push(Class<? extends GameEventListener> clazz, GameEvent event) {
        GameEventListener listener = listeners.get(clazz.getName());
        if (listener != null) {
            listener.handle(event);
        }
    }

    /**
     * 异步推送：与push(GameEvent)送达相同的监听者，在调用者之外的线程上执行
     *
     * @param event
     */
    public void asynPush(GameEvent event) {
        ThreadUtil.execute(() -> push(event));
    }

    /**
     * 异步推送：与push(Class, GameEvent)相同，只送达按该监听者类名注册的监听者，在调用者之外的线程上执行
     *
     * @param event
     */
    public void asynPush(GameEventListener listener, GameEvent event) {
        ThreadUtil.execute(() -> push(listener.getClass(), event));
    }
}
