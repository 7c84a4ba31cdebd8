// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.exception;

import com.markit.n6platform.restclient.HttpContentResponse;

/**
 * Tells a successful data API response from a failed one.
 */
public class ResponseAnalyzer {

    public void check(HttpContentResponse response) throws ClientRequestFailedException {
        if (response.status() / 100 != 2) {
            throw new ClientRequestFailedException("Data API answered " + response.status() + ": "
                    + response.contentAsString());
        }
    }
}
