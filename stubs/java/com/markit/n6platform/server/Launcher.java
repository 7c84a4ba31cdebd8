// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.ServerConfiguration;
import com.markit.n6platform.server.core.config.internal.ModuleConfiguration;
import com.markit.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Does the host's part and no more: loads the server configuration named by the first argument,
 * builds the injector from its modules, starts the lifecycle and stops it at exit. Settings come
 * from ServerModule.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        ServerConfiguration configuration = (ServerConfiguration) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        Injector injector = launch(configuration);
        LifeCycleManagerImpl lifeCycle = injector.getInstance(LifeCycleManagerImpl.class);
        Runtime.getRuntime().addShutdownHook(new Thread(lifeCycle::shutdownAll, "n6-shutdown"));
        // The host runs until it is stopped; the module's own threads may all be daemons.
        Thread.currentThread().join();
    }

    /**
     * Builds the injector and starts every registered component; returns once they have started.
     */
    public static Injector launch(ServerConfiguration configuration) throws Exception {
        LoggerFactory.getLogger(Launcher.class).info("Starting {}", configuration.getLogicalName());
        N6Module[] modules = configuration.getModules();
        List<Module> all = new ArrayList<>(List.of(modules));
        all.add(binder -> binder.bind(ModuleConfiguration.class).toInstance(new ModuleConfiguration(List.of(modules))));
        Injector injector = Guice.createInjector(all);
        injector.getInstance(LifeCycleManagerImpl.class).startAll();
        return injector;
    }
}
