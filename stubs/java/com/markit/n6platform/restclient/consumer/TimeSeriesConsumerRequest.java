// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.consumer;

import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.util.List;

/**
 * Every row matching the params, over a range of the range field.
 */
public class TimeSeriesConsumerRequest extends BaseConsumerRequest<TimeSeriesConsumerRequest> {

    public TimeSeriesConsumerRequest(String namespace, String entity, RetrievalClientConfig clientConfig,
                                     RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        super("timeseries", namespace, entity, clientConfig, executor, responseAnalyzer);
    }

    public TimeSeriesConsumerRequest fields(List<String> fields) {
        param("fields", fields);
        return this;
    }

    public TimeSeriesConsumerRequest limit(Integer limit) {
        param("limit", limit);
        return this;
    }

    public TimeSeriesConsumerRequest descending(boolean descending) {
        param("descending", descending);
        return this;
    }

    public TimeSeriesConsumerRequest groupById(String firstOrLast) {
        param("groupById", firstOrLast);
        return this;
    }
}
