// Stand-in for the server platform's setting values (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

public class BooleanConfig extends ConfigValue<Boolean> {
    public BooleanConfig(Boolean value) {
        super(value);
    }
}
