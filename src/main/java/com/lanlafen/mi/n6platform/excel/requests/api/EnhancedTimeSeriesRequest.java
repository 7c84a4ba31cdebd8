/*
 * Builds a time-series request with a fluent API whose setters return EnhancedTimeSeriesRequest,
 * so a chain keeps access to ids and customParam. Each setter records one named query parameter
 * through the inherited param method and returns this same object.
 */
package com.lanlafen.mi.n6platform.excel.requests.api;

import com.markit.n6platform.restclient.consumer.TimeSeriesConsumerRequest;
import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.util.List;

public class EnhancedTimeSeriesRequest extends TimeSeriesConsumerRequest {
    public EnhancedTimeSeriesRequest(String namespace, String entity, RetrievalClientConfig clientConfig, RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        super(namespace, entity, clientConfig, executor, responseAnalyzer);
    }

    @Override
    public EnhancedTimeSeriesRequest fields(List<String> fields) {
        param("fields", fields);
        return this;
    }

    /**
     * Adds the "id" parameter, which the parent does not offer as a setter.
     */
    public EnhancedTimeSeriesRequest ids(List<String> id) {
        param("id", id);
        return this;
    }

    @Override
    public EnhancedTimeSeriesRequest limit(Integer limit) {
        param("limit", limit);
        return this;
    }

    @Override
    public EnhancedTimeSeriesRequest descending(boolean descending) {
        param("descending", descending);
        return this;
    }

    @Override
    public EnhancedTimeSeriesRequest groupById(String firstOrLast) {
        // The argument is passed through unchecked under "groupById". The parameter name suggests
        // values such as first or last.
        param("groupById", firstOrLast);
        return this;
    }

    @Override
    public EnhancedTimeSeriesRequest readTimeout(int timeoutInMilliSeconds) {
        // The cast succeeds only when the parent's readTimeout returns this same object.
        return (EnhancedTimeSeriesRequest) super.readTimeout(timeoutInMilliSeconds);
    }

    /**
     * Sets a parameter that has no dedicated setter. The list overload sends several values under
     * one name, and the string overload sends one.
     */
    public EnhancedTimeSeriesRequest customParam(String key, List<String> values) {
        param(key, values);
        return this;
    }

    public EnhancedTimeSeriesRequest customParam(String key, String value) {
        param(key, value);
        return this;
    }
}
