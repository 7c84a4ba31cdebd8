/*
 * Immutable rule naming an endpoint path and its namespace names, built from JSON by
 * ReqForwarderConfigManager.
 */
package com.lanlafen.mi.n6platform.excel.filter;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

public record ReqForwarderRule
        (
                String endpoint,
                List<String> namespaces
        ) {

    /**
     * Marks this constructor as the one Jackson calls to build rules.
     */
    @JsonCreator
    public ReqForwarderRule{};

    @Override
    public String toString() {
        return "ReqForwarderRule{" +
                "endpoint='" + endpoint + '\'' +
                ", namespaces=" + namespaces +
                '}';
    }
}
