// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.jobs;

public interface JobResult {
    boolean isOk();
}
