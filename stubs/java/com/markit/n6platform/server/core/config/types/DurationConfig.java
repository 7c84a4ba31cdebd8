// Stand-in for the server platform's setting values (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration written as amount and unit, e.g. "4 h", "15 m", "5 s" or "200 ms".
 */
public class DurationConfig extends ConfigValue<Duration> {
    public static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*(ms|d|h|m|s)");

    public DurationConfig(String text) {
        super(parse(text));
    }

    public DurationConfig(long amount, TimeUnit unit) {
        super(Duration.ofMillis(unit.toMillis(amount)));
    }

    static Duration parse(String text) {
        Matcher matcher = FORMAT.matcher(text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a duration: " + text);
        }
        long amount = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "d" -> Duration.ofDays(amount);
            case "h" -> Duration.ofHours(amount);
            case "m" -> Duration.ofMinutes(amount);
            case "s" -> Duration.ofSeconds(amount);
            case "ms" -> Duration.ofMillis(amount);
            default -> throw new IllegalArgumentException("Not a duration: " + text);
        };
    }
}
