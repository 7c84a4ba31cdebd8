/*
 * Holds one job error entry, a message plus the stack trace of its throwable, with no structured
 * map. LogManager.logJobError creates it.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentUtils;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;

@Content(
        contentType = "exceladdin.JobErrorLog",
        members = {"message", "stackTrace"},
        category = "Logs"
)
public class JobErrorLog {

    private final String message;

    private final Throwable throwable;

    // logJobError only builds this with a non-null throwable, but msg may be null.
    public JobErrorLog(final String message, final Throwable throwable) {
        this.message = message;

        this.throwable = throwable;
    }

    @Field(format = Format.JSON_FRAGMENT)
    public String getMessage() {
        return message;
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        // Computed from the stored throwable on each read; a null throwable gives null.
        return throwable == null ? null : ContentUtils.getStackTraceString(throwable);
    }
}
