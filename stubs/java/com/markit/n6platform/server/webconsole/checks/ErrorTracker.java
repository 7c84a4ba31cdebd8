// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.webconsole.checks;

import com.markit.n6platform.server.core.config.types.DurationConfig;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.content.log.ContentLog;

import java.time.Instant;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Counts the entries of a content log within the last period; critical at the threshold.
 */
public class ErrorTracker<T> {
    private final DurationConfig period;
    private final IntegerConfig criticalThreshold;
    private final Deque<Instant> errors = new ConcurrentLinkedDeque<>();

    public ErrorTracker(String name, ContentLog<T> log, DurationConfig period, IntegerConfig criticalThreshold) {
        this.period = period;
        this.criticalThreshold = criticalThreshold;
        log.addListener(entry -> errors.addLast(Instant.now()));
    }

    public int getErrorCount() {
        Instant since = Instant.now().minus(period.get());
        errors.removeIf(time -> time.isBefore(since));
        return errors.size();
    }

    public boolean isCritical() {
        return getErrorCount() >= criticalThreshold.get();
    }
}
