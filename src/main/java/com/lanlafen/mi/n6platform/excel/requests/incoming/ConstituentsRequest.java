/*
 * Holds constituents query parameters bound from JSON, with the keys ns, asof and no_header
 * filling namespace, asOf and noHeader. Each annotated string must fully match its regex, but a
 * null value passes @Pattern, so only supplied values are constrained.
 */
package com.lanlafen.mi.n6platform.excel.requests.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to get constituents when using the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */
@Getter
@Setter
public class ConstituentsRequest {


    @JsonProperty("ns")
    @Pattern(regexp = "^[a-zA-Z0-9_]+$", message = "Invalid namespace")
    private String namespace;

    @Pattern(regexp = "^[^§~?]+$", message = "Invalid identifier")
    private String identifier;

    /**
     * Empty, or a yyyy-MM-dd date whose year starts 18, 19 or 20, optionally with a THH:mm:ss
     * time, and always ending in Z.
     */
    @JsonProperty("asof")
    @Pattern(regexp = "(^$|^(18|19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}(T[0-9]{2}:[0-9]{2}:[0-9]{2})?Z$)", message = "Invalid asOf")
    private String asOf;

    @Pattern(regexp = "^[ 0-9a-zA-Z_\\(\\)\\-\\+:]*$", message = "Invalid batch")
    private String batch;

    /**
     * Empty, or one to three digits and a single capital letter, so 10Y and 3M pass but 1000Y and
     * 3m fail.
     */
    @Pattern(regexp = "(^$|^[0-9]{1,3}[A-Z]{1}$)", message = "Invalid tenor")
    private String tenor;

    private List<@Pattern(regexp = "^[\\\\0-9a-zA-Z.\\[\\]()_ |@!'?=,`&-]+$", message = "Invalid field/s") String> fields;

    @Pattern(regexp = "(^$|^[\\\\0-9a-zA-Z.\\[\\]()_ |@!'?=,&-]+$)", message = "Invalid sortBy")
    private String sortBy;

    private Boolean ascending;

    private Long limit;

    @JsonProperty("no_header")
    private Boolean noHeader;

    @Pattern(regexp = "^$|^([a-zA-Z ]+:[ 0-9a-zA-Z_-]+([,;][0-9a-zA-Z ]+:[ 0-9a-zA-Z_-]+)*)$", message = "Invalid kvparams")
    private String kvparams;

    public Boolean isAscending(){
        return ascending;
    }

    public Boolean isNoHeader(){
        return noHeader;
    }

}
