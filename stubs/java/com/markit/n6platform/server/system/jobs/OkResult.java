// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.jobs;

public final class OkResult implements JobResult {
    public static final OkResult INSTANCE = new OkResult();

    private OkResult() {
    }

    @Override
    public boolean isOk() {
        return true;
    }
}
