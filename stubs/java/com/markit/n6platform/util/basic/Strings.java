// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.util.basic;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
