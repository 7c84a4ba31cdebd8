/*
 * Builds a request for the latest records of an entity through a fluent API. Every setter here
 * returns EnhancedLatestRequest instead of the parent type, so a chain can still call ids or
 * customParam after any inherited option. Each method stores one named query parameter through the
 * inherited param method and returns the same object. Because of that, calling a setter twice on
 * one object keeps whatever param does with the second value.
 */
package com.lanlafen.mi.n6platform.excel.requests.api;

import com.markit.n6platform.restclient.consumer.LatestConsumerRequest;
import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.util.List;

public class EnhancedLatestRequest extends LatestConsumerRequest {

    public EnhancedLatestRequest(String namespace, String entity, RetrievalClientConfig clientConfig, RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        super(namespace, entity, clientConfig, executor, responseAnalyzer);
    }


    /**
     * The parameter names here fix the query parameter names the request sends. Renaming a string
     * changes what the server receives.
     */
    @Override
    public EnhancedLatestRequest fields(List<String> fields) {
        param("fields", fields);
        return this;
    }

    /**
     * Adds the "id" parameter, which the parent does not offer as a setter.
     */
    public EnhancedLatestRequest ids(List<String> id) {
        param("id", id);
        return this;
    }

    @Override
    public EnhancedLatestRequest inlineEntities(List<String> inlineEntities) {
        param("inline", inlineEntities);
        return this;
    }

    @Override
    public EnhancedLatestRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    @Override
    public EnhancedLatestRequest groupBy(String groupBy) {
        param("groupBy", groupBy);
        return this;
    }

    @Override
    public EnhancedLatestRequest sortBy(List<String> sortBy) {
        param("sortBy", sortBy);
        return this;
    }

    @Override
    public EnhancedLatestRequest showStreamCursor(boolean showStreamCursor) {
        param("showStreamCursor", showStreamCursor);
        return this;
    }

    @Override
    public EnhancedLatestRequest nextUrl(boolean nextUrl) {
        param("nextUrl", nextUrl);
        return this;
    }

    @Override
    public EnhancedLatestRequest limit(Integer limit) {
        param("limit", limit);
        return this;
    }

    @Override
    public EnhancedLatestRequest readTimeout(int timeoutInMilliSeconds) {
        // The cast keeps the chain typed as this subclass. It succeeds only when the parent
        // returns this same object.
        return (EnhancedLatestRequest) super.readTimeout(timeoutInMilliSeconds);
    }

    /**
     * Sets a parameter that has no dedicated setter. The list form passes several values under one
     * name, and the string form passes one value.
     */
    public EnhancedLatestRequest customParam(String key, List<String> values) {
        param(key, values);
        return this;
    }

    public EnhancedLatestRequest customParam(String key, String value) {
        param(key, value);
        return this;
    }
}
