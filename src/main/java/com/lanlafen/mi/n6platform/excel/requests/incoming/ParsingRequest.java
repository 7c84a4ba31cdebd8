package com.lanlafen.mi.n6platform.excel.requests.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Parsing request from the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */

@Setter
@Getter
public class ParsingRequest {

    /**
     * Same namespace and identifier rules as the constituents request.
     */
    @JsonProperty("ns")
    @Pattern(regexp = "^[a-zA-Z0-9_]+$", message = "Invalid namespace")
    private String namespace;

    @Pattern(regexp = "^[^§~?]+$", message = "Invalid identifier")
    private String identifier;

    /**
     * One to three digits as text, "0" to "999"; "007" also passes.
     */
    @Pattern(regexp = "^[0-9]{1,3}$", message = "Invalid offset")
    private String offset;

}
