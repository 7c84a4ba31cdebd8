// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

import java.util.Collection;

/**
 * Lists the current entries of one content type.
 */
public interface SnapshotContentGenerator<T, I> {
    Class<T> getContentClass();

    Collection<T> nextSnapshot();
}
