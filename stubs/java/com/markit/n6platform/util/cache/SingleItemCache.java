// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.util.cache;

import java.util.function.Supplier;

/**
 * Builds its item on the first get and keeps it; a failed build is tried again on the next get.
 */
public class SingleItemCache<T> {
    private final Supplier<T> supplier;
    private T item;

    public SingleItemCache(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized T get() {
        if (item == null) {
            item = supplier.get();
        }
        return item;
    }
}
