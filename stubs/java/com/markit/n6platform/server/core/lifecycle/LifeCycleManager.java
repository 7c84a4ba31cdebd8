// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.lifecycle;

public interface LifeCycleManager {
    void register(LifeCycleComponent component);

    /**
     * Blocks until every registered component has started.
     */
    void waitForStartupReady() throws InterruptedException;
}
