// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content.log;

import com.markit.n6platform.server.core.content.Content;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each entry, its @Content members read through their getters, through SLF4J under the
 * log's content type, and hands it to the listeners.
 */
public class ContentLog<T> {
    private final Logger logger;
    private final String[] members;
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
    private final boolean active;

    ContentLog(Class<T> contentClass, String contentType, boolean active) {
        this.logger = LoggerFactory.getLogger(contentType);
        this.members = contentClass.getAnnotation(Content.class).members();
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void log(T entry) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String member : members) {
            values.put(member, read(entry, member));
        }
        logger.info("{}", values);
        listeners.forEach(listener -> listener.accept(entry));
    }

    private static Object read(Object entry, String member) {
        String suffix = Character.toUpperCase(member.charAt(0)) + member.substring(1);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method getter = entry.getClass().getMethod(prefix + suffix);
                return getter.invoke(entry);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (ReflectiveOperationException e) {
                return "<unreadable: " + e.getCause() + ">";
            }
        }
        return null;
    }
}
