// Stand-in for the server platform's setting values (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One setting value; a set to a new value notifies every listener.
 */
public abstract class ConfigValue<T> {
    private volatile T value;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    protected ConfigValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        T old = value;
        value = newValue;
        if (old == null ? newValue != null : !old.equals(newValue)) {
            listeners.forEach(Runnable::run);
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
