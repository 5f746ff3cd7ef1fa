/*
 * Interns attribute keys by name in a shared concurrent map, so one name always yields the same
 * instance; since equals is not overridden, keys compare by identity.
 */
package org.selnorel.core.context.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionAttrKey<T> {

    private final String name;

    private static final Map<String, SessionAttrKey<?>> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> SessionAttrKey<T> valueOf(String name) {
        // The cast is unchecked: two calls with the same name but different T share a single key
        // object.
        return (SessionAttrKey<T>) KEYS.computeIfAbsent(name, key -> new SessionAttrKey<>(name));
    }

    private SessionAttrKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "SessionAttrKey [name=" + name + "]";
    }

}
