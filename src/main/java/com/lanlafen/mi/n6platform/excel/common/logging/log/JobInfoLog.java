/*
 * Holds one job info entry made of a message only, created by LogManager.logJobInfo with a
 * non-null msg.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;

/**
 * members lists only message, matching the single getter.
 */
@Content(
        contentType = ("exceladdin.JobInfoLog"),
        members = {"message"},
        category = "Logs"
)
public class JobInfoLog {

    private final String message;

    public JobInfoLog(final String message) {
        this.message = message;
    }

    @Field(format = Format.JSON_FRAGMENT)
    public String getMessage() {
        return message;
    }
}
