/*
 * Polls a caller-supplied condition, parking the current thread between checks, and throws
 * MaxRetryException once the retry budget runs out.
 */
package com.lanlafen.mi.n6platform.excel.common.utils.retry;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

public final class RetryUtils {

    private RetryUtils() {
    }

    public static void retryForCondition(
            final RetryCondition waitCondition,
            final Duration sleepBetweenRetries,
            final int maxRetries) throws MaxRetryException {

        // With maxRetries 2 the condition is checked at 0, 1 and 2 with two pauses in between, and
        // the third false result throws.
        for (int i = 0; !waitCondition.testCondition(i); i++) {
            if (i >= maxRetries) {
                throw new MaxRetryException();
            }
            LockSupport.parkNanos(sleepBetweenRetries.toNanos());
        }
    }
}
