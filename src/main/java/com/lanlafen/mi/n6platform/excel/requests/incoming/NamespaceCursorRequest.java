package com.lanlafen.mi.n6platform.excel.requests.incoming;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request for the latest cursors of namespaces from the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */
@Getter
@Setter
public class NamespaceCursorRequest {

    /**
     * Null or an empty list is rejected; each element is a namespace name, surrounding spaces
     * allowed since the handler trims them.
     */
    @NotEmpty(message = "can't be empty")
    private List<@Pattern(regexp = "^ *[a-zA-Z0-9_]+ *$", message = "Invalid namespace") String> namespaces;
}
