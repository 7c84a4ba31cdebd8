// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.consumer;

import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.util.List;

/**
 * The latest row of each entity matching the params.
 */
public class LatestConsumerRequest extends BaseConsumerRequest<LatestConsumerRequest> {

    public LatestConsumerRequest(String namespace, String entity, RetrievalClientConfig clientConfig,
                                 RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        super("latest", namespace, entity, clientConfig, executor, responseAnalyzer);
    }

    public LatestConsumerRequest fields(List<String> fields) {
        param("fields", fields);
        return this;
    }

    public LatestConsumerRequest inlineEntities(List<String> inlineEntities) {
        param("inline", inlineEntities);
        return this;
    }

    public LatestConsumerRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    public LatestConsumerRequest groupBy(String groupBy) {
        param("groupBy", groupBy);
        return this;
    }

    public LatestConsumerRequest sortBy(List<String> sortBy) {
        param("sortBy", sortBy);
        return this;
    }

    public LatestConsumerRequest showStreamCursor(boolean showStreamCursor) {
        param("showStreamCursor", showStreamCursor);
        return this;
    }

    public LatestConsumerRequest nextUrl(boolean nextUrl) {
        param("nextUrl", nextUrl);
        return this;
    }

    public LatestConsumerRequest limit(Integer limit) {
        param("limit", limit);
        return this;
    }
}
