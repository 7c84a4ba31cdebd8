// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the content generators the modules register, for the web console's listings.
 */
@Singleton
public class ContentRegistry {
    private final List<SnapshotContentGenerator<?, ?>> generators = new CopyOnWriteArrayList<>();

    public void register(SnapshotContentGenerator<?, ?> generator) {
        generators.add(generator);
    }

    public List<SnapshotContentGenerator<?, ?>> getGenerators() {
        return List.copyOf(generators);
    }
}
