package com.lanlafen.mi.n6platform.excel.common.utils.retry;

/**
 * Polled by RetryUtils.retryForCondition; returning true ends the wait loop.
 */
public interface RetryCondition {
    /**
     *
     * @param iteration Starts from 0, increment with each retry
     * @return true if the retry is needed no more
     */
    boolean testCondition(long iteration);
}
