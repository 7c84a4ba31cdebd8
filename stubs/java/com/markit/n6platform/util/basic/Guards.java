// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.util.basic;

import java.util.concurrent.Callable;

public final class Guards {
    private Guards() {
    }

    /**
     * Runs the call, rethrowing a checked exception unchecked.
     */
    public static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
