// Stand-in for the server platform's module base class (see README, "Stand-ins").
package com.markit.n6platform.server.core.config;

import com.google.inject.AbstractModule;

/**
 * A Guice module of the platform: its bindings come from configureBindings.
 */
public abstract class N6Module extends AbstractModule {

    @Override
    protected final void configure() {
        configureBindings();
    }

    public abstract void configureBindings();

    public abstract String getName();

    /**
     * Classpath folder of the module's own resources; null when it has none.
     */
    public String getResourcePath() {
        return null;
    }
}
