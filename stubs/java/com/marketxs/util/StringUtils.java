// Stand-in for a utility library of the platform's maker (see README, "Stand-ins").
package com.marketxs.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean endsWithIgnoreCase(String value, String suffix) {
        return value != null && suffix != null && value.length() >= suffix.length()
                && value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
