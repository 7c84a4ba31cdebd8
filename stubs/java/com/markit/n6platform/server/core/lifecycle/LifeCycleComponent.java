// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.lifecycle;

public interface LifeCycleComponent {
    void start() throws Exception;

    void shutdown() throws Exception;
}
