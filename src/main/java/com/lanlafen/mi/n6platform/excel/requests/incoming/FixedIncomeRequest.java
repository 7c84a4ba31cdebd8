package com.lanlafen.mi.n6platform.excel.requests.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to get details of specific Fixed Income using the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */
@Getter
@Setter
public class FixedIncomeRequest {

    /**
     * Both lists must be present and non-empty, and every element is checked.
     */
    @NotEmpty(message = "can't be empty")
    private List<@Pattern(regexp = "^[^§~?]+$", message = "Invalid identifier/s") String> identifiers;

    @NotEmpty(message = "can't be empty")
    private List<@Pattern(regexp = "^[\\\\0-9a-zA-Z.\\[\\]()_ |@!'?=,&-]+$", message = "Invalid field/s") String> fields;

    /**
     * "N" plus two digits, the first 0–2, so N00 to N29; read from "snap".
     */
    @JsonProperty("snap")
    @Pattern(regexp = "^N[0-2][0-9]$", message = "Invalid snapshot")
    private String snapshot;

    /**
     * Empty or a date such as "2021-03-04Z"; a time part fails.
     */
    @JsonProperty("asof")
    @Pattern(regexp = "(^$|^(18|19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}Z)$", message = "Invalid asOf")
    private String asOf;

}
