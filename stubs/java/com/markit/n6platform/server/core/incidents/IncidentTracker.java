// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.incidents;

import com.google.inject.Singleton;
import com.markit.n6platform.server.core.types.StructuredInfo;

import org.slf4j.LoggerFactory;

/**
 * Logs each incident, as a warning with its cause, under the reporting class.
 */
@Singleton
public class IncidentTracker {

    public void track(Class<?> source, String message, StructuredInfo info, FunctionalArea area) {
        track(source, message, info, area, null);
    }

    public void track(Class<?> source, String message, StructuredInfo info, FunctionalArea area, Throwable cause) {
        LoggerFactory.getLogger(source).warn("Incident [{}] {} {}", area, message, info == null ? "" : info, cause);
    }
}
