// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.webconsole.checks;

import com.markit.n6platform.server.core.incidents.FunctionalArea;

/**
 * A monitor check whose state follows an error tracker.
 */
public class ErrorTrackerCheck {
    private final String name;
    private final ErrorTracker<?> tracker;

    public ErrorTrackerCheck(String name, FunctionalArea area, ErrorTracker<?> tracker, String description) {
        this.name = name;
        this.tracker = tracker;
    }

    public String getName() {
        return name;
    }

    public boolean isCritical() {
        return tracker.isCritical();
    }
}
