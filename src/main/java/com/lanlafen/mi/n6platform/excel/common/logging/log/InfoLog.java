/*
 * Holds one per-formula info entry, a message plus structured info, written by LogManager.logInfo.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

@Content(
        contentType = "exceladdin.InfoLog",
        members = {"message", "infoMap"},
        category = "Logs"
)
public class InfoLog {

    private final String message;

    private final StructuredInfo infoMap;

    // logInfo builds this only after checking that both msg and its info map are non-null.
    public InfoLog(final String message, final StructuredInfo infoMap) {
        this.message = message;
        this.infoMap = infoMap;
    }

    @Field(format = Format.JSON_FRAGMENT)
    public String getMessage() {
        return message;
    }

    @Field(format = Format.STRUCTURED_INFO)
    public final Map<String, Object> getInfoMap() {
        // Still null-guarded, so an entry built without info returns null here.
        return infoMap == null ? null : infoMap.jsonObjectAsMap();
    }
}
