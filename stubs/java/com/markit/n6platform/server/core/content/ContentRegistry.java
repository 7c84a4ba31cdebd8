// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

import com.google.inject.Singleton;

import org.slf4j.LoggerFactory;

/**
 * Takes the content generators the modules register for the web console's listings; the stand-in
 * has no web console, so it only logs them.
 */
@Singleton
public class ContentRegistry {

    public void register(SnapshotContentGenerator<?, ?> generator) {
        LoggerFactory.getLogger(ContentRegistry.class).info("Content listing registered: {}",
                generator.getContentClass().getSimpleName());
    }
}
