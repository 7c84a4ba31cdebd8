/*
 * Carries one API error entry, made of a message, a structured error map and a throwable, and
 * exposes it through the three getters named in members.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentUtils;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

/**
 * Each member name matches a getter below. The throwable is not a member itself and appears only
 * as its stack-trace string.
 */
@Content(
        contentType = "exceladdin.ApiErrorLog",
        members = {"message", "errorMap", "stackTrace"},
        category = "Logs"
)
public class ApiErrorLog {

    private final String message;

    private final StructuredInfo errorMap;

    private final Throwable throwable;

    public ApiErrorLog(final String message, final Throwable throwable, final StructuredInfo errorMap) {
        this.message = message;

        this.throwable = throwable;

        this.errorMap = errorMap;
    }

    @Field(format = Format.JSON_FRAGMENT)
    public String getMessage() {
        return message;
    }

    @Field(format = Format.STRUCTURED_INFO)
    public final Map<String, Object> getErrorMap() {
        // Returns null when no error map was given, and otherwise the map form of the
        // StructuredInfo.
        return errorMap == null ? null : errorMap.jsonObjectAsMap();
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        // A null throwable yields null instead of being passed to ContentUtils.
        return throwable == null ? null : ContentUtils.getStackTraceString(throwable);
    }
}
