// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.util.basic;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotBlank(String value) {
        return Strings.isNotBlank(value);
    }

    public static String lowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
