/*
 * Holds one login error entry with a message, a structured error map and a throwable.
 * LogManager.logLoginError creates it only when all three arguments are non-null.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentUtils;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

/**
 * Members name the three getters; stackTrace comes from the stored throwable and is not a field.
 */
@Content(contentType = "exceladdin.LoginErrorLog", members = {"message", "errorMap", "stackTrace"}, category = "Logs")
public class LoginErrorLog {

    private final String message;

    private final StructuredInfo errorMap;

    private final Throwable throwable;

    public LoginErrorLog(final String message, final Throwable throwable, final StructuredInfo errorMap) {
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
        // Null-guarded like the other entries, even though logLoginError rejects a null info map
        // before building this.
        return errorMap == null ? null : errorMap.jsonObjectAsMap();
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        // A null throwable yields null instead of a call into ContentUtils.
        return throwable == null ? null : ContentUtils.getStackTraceString(throwable);
    }
}
