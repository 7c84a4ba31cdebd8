// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.retrieval;

import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.retry.RetryPolicies;
import com.markit.n6platform.restclient.retry.RetryPolicy;

/**
 * Base URL of the data API, the credentials to log in with and the retry policy.
 */
public record RetrievalClientConfig(String url, CredentialProvider credentials, RetryPolicy retryPolicy) {

    public static Builder newConfig(String url, CredentialProvider credentials) {
        return new Builder(url, credentials);
    }

    public static class Builder {
        private final String url;
        private final CredentialProvider credentials;
        private RetryPolicy retryPolicy = RetryPolicies.noRetry();

        Builder(String url, CredentialProvider credentials) {
            this.url = url;
            this.credentials = credentials;
        }

        public Builder retryPolicy(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public RetrievalClientConfig build() {
            return new RetrievalClientConfig(url.replaceAll("/+$", ""), credentials, retryPolicy);
        }
    }
}
