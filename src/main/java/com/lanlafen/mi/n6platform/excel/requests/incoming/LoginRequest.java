/*
 * Carries the credentials and token values of an Excel login, bound from JSON under the same field
 * names.
 */
package com.lanlafen.mi.n6platform.excel.requests.incoming;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Pattern;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * Login request from the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */
@Getter
@Setter
public class LoginRequest {

    @Pattern(regexp = "(^$|[^@]+@[^.]+\\..+)", message = "Invalid credentials")
    private String username;

    /**
     * Since . excludes line breaks, any single-line value passes.
     */
    @Pattern(regexp = "^.*$", message = "Invalid credentials")
    private String password;

    @Nullable
    @Pattern(regexp = "^.*$")
    private String state;

    @Nullable
    @Pattern(regexp = "^.*$")
    private String authcode;

    @Nullable
    @Pattern(regexp = "^.*$")
    private String refresh_token;

    @Nullable
    @Pattern(regexp = "^.*$")
    private String id_token;

    private boolean remember;

    private boolean manual;

    private int proxyFlag;

    private HashMap<String, Object> environ;
}
