/*
 * Static registry of sessions keyed by id, shared by all code in the JVM and backed by a
 * concurrent map.
 */
package org.selnorel.core.context.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 会话管理，key为会话ID
 */
public class SessionManager {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * 同一个key只创建一次会话
     */
    public static Session createSession(String key, Function<String, Session> factory) {
        // The factory runs only when the key is absent, and atomically for that key; if it returns
        // null, nothing is stored and null is returned.
        return SESSIONS.computeIfAbsent(key, factory);
    }

    public static Session getSession(String key) {
        return SESSIONS.get(key);
    }

    public static void removeSession(Session session) {
        // Removes by the session's current id, so this only works when that id equals the key used
        // at creation.
        SESSIONS.remove(session.getId());
    }
}
