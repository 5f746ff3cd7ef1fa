/*
 * Holds one mutable value for a session attribute, with default-aware and lazily filled getters.
 */
package org.selnorel.core.context.session;

import java.util.function.Supplier;

public class SessionAttr<T> {

    private T data;

    public T get() {
        return data;
    }

    public T getOrDefault(T def) {
        return data == null ? def : data;
    }

    /**
     * A supplier that returns null leaves the value unset, so the next call asks it again.
     */
    public T getOrSet(Supplier<T> supplier) {
        if (data == null) {
            data = supplier.get();
        }
        return data;
    }

    public void set(T value) {
        data = value;
    }
}
