// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.threads;

import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class ExecutorServiceProvider {

    public ExecutorService newSingleThreadExecutor(Class<?> owner, String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
