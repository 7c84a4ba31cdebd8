/*
 * Describes a job-check entry with a message, structured info and a cause. It differs from the
 * other entries in two ways: it gives its message a fixed width, and it converts its info through
 * CommonUtils.asMap.
 */
package com.lanlafen.mi.n6platform.excel.common.logging.log;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.ContentUtils;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.Format;
import com.markit.n6platform.server.core.types.StructuredInfo;
import com.lanlafen.mi.n6platform.excel.common.utils.CommonUtils;

import java.util.Map;

/**
 * Members map to getMessage, getInfo and getStackTrace; the field is named cause but is shown as
 * stackTrace.
 */
@Content(contentType = "exceladdin.JobCheckLog", members = {"message", "info", "stackTrace"}, category = "Logs")
    public class JobCheckLog {

        private final String message;
        private final Throwable cause;
        private final StructuredInfo info;

        // Arguments are in the order message, info, cause, while the error entries take the
        // throwable before the map.
        public JobCheckLog(final String message, final StructuredInfo info, final Throwable cause) {
            this.message = message;
            this.cause = cause;
            this.info = info;
        }

        // DEFAULT_FORMAT with width 300, where the other entries use JSON_FRAGMENT for message.
        @Field(format = Format.DEFAULT_FORMAT, width = 300L)
        public String getMessage() {
            return message;
        }

        @Field(format = Format.STACK_TRACE)
        public String getStackTrace() {
            return ContentUtils.getStackTraceString(cause);
        }

        @Field(format = Format.STRUCTURED_INFO)
        public Map<String, Object> getInfo() {
            return CommonUtils.asMap(info);
        }

}
