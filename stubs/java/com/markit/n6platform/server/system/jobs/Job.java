// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.jobs;

import com.markit.n6platform.server.core.incidents.FunctionalArea;

public interface Job {
    String getName();

    JobResult run();

    FunctionalArea getFunctionalArea();
}
