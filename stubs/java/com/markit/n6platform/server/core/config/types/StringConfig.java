// Stand-in for the server platform's setting values (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

public class StringConfig extends ConfigValue<String> {
    public StringConfig(String value) {
        super(value);
    }
}
