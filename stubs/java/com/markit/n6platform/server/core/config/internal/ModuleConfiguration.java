// Stand-in for the server platform's list of loaded modules (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.internal;

import com.markit.n6platform.server.core.config.N6Module;

import java.util.List;

/**
 * The modules the host built the injector from.
 */
public class ModuleConfiguration {
    private final List<N6Module> modules;

    public ModuleConfiguration(List<N6Module> modules) {
        this.modules = List.copyOf(modules);
    }

    public List<N6Module> getModules() {
        return modules;
    }
}
