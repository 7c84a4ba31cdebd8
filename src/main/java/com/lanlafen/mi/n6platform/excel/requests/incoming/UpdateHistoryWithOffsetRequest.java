/*
 * Carries topic ids and string-keyed cursor offsets for a history update, with the JSON key
 * check_cursor filling checkCursor; no constraints are declared, so nothing is validated.
 */
package com.lanlafen.mi.n6platform.excel.requests.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request for history updates by topic and cursor offsets.
 */
@Getter
@Setter
public class UpdateHistoryWithOffsetRequest {
    private List<Long> topicIds;
    private HashMap<String, Long> cursors;

    @JsonProperty("check_cursor")
    private HashMap<String, Long> checkCursor;
}
