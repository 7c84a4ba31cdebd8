// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.retry;

import java.time.Duration;

public final class RetryPolicies {
    private RetryPolicies() {
    }

    public static RetryPolicy noRetry() {
        return new RetryPolicy(0, Duration.ZERO);
    }

    public static RetryPolicy retryGivenTimesWithFixedDelayBackoff(int retries, long delayMillis) {
        return new RetryPolicy(retries, Duration.ofMillis(delayMillis));
    }
}
