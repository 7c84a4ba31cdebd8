// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.retry;

import java.time.Duration;

/**
 * How many times a failed call is tried again, and how long to wait before each try.
 */
public record RetryPolicy(int retries, Duration delay) {
}
