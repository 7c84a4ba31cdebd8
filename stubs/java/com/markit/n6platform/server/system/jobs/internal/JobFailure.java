// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.jobs.internal;

import com.markit.n6platform.server.system.jobs.JobResult;

public record JobFailure(Throwable cause) implements JobResult {
    @Override
    public boolean isOk() {
        return false;
    }
}
