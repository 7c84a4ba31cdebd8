// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.threads.internal.thread;

import com.markit.n6platform.server.core.incidents.FunctionalArea;
import com.markit.n6platform.server.core.incidents.IncidentTracker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named threads; an exception that escapes one is reported to the incident tracker when asked.
 */
public class N6ThreadFactory implements ThreadFactory {
    private final Class<?> owner;
    private final String name;
    private final IncidentTracker incidentTracker;
    private final boolean daemon;
    private final boolean trackUncaught;
    private final AtomicInteger count = new AtomicInteger();

    public N6ThreadFactory(Class<?> owner, String name, IncidentTracker incidentTracker, boolean daemon,
                           boolean trackUncaught) {
        this.owner = owner;
        this.name = name;
        this.incidentTracker = incidentTracker;
        this.daemon = daemon;
        this.trackUncaught = trackUncaught;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        if (trackUncaught) {
            thread.setUncaughtExceptionHandler((t, e) -> incidentTracker.track(owner,
                    "Uncaught exception in " + t.getName(), null, new FunctionalArea(name, null, name), e));
        }
        return thread;
    }
}
