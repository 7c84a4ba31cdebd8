/*
 * Holds one application error entry with the same fields and getters as ApiErrorLog but its own
 * content type. LogManager.logApplicationError creates it with a non-null throwable.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentUtils;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

@Content(
        contentType = "exceladdin.ApplicationErrorLog",
        members = {"message", "errorMap", "stackTrace"},
        category = "Logs"
)
public class ApplicationErrorLog {

    private final String message;

    private final StructuredInfo errorMap;

    private final Throwable throwable;

    // logApplicationError passes its info map without a null check, so errorMap is whatever
    // StructuredInfoUtils.fromMap returned.
    public ApplicationErrorLog(final String message, final Throwable throwable, final StructuredInfo errorMap) {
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
        // A null errorMap gives null here instead of a call on it.
        return errorMap == null ? null : errorMap.jsonObjectAsMap();
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        // The stack trace is computed from the stored throwable on each read, and a null throwable
        // gives null.
        return throwable == null ? null : ContentUtils.getStackTraceString(throwable);
    }
}
