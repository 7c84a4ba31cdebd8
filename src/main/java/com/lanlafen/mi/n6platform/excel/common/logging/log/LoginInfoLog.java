/*
 * Holds one login info entry, a message plus structured info, created by LogManager.logLoginInfo.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

@Content(contentType = "exceladdin.LoginInfoLog", members = {"message", "infoMap"}, category = "Logs")
public class LoginInfoLog {

    private final String message;

    // logLoginInfo checks only msg, so this is whatever StructuredInfoUtils.fromMap returned for
    // the info it was given.
    private final StructuredInfo infoMap;

    public LoginInfoLog(final String message, final StructuredInfo infoMap) {
        this.message = message;
        this.infoMap = infoMap;
    }

    @Field(format = Format.JSON_FRAGMENT)
    public String getMessage() {
        return message;
    }

    @Field(format = Format.STRUCTURED_INFO)
    public final Map<String, Object> getInfoMap() {
        // Returns null when infoMap is null.
        return infoMap == null ? null : infoMap.jsonObjectAsMap();
    }
}
