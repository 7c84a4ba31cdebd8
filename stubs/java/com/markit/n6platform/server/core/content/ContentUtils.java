// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ContentUtils {
    private ContentUtils() {
    }

    /**
     * The printed stack trace, or null for a null throwable.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
