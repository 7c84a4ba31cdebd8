// Stand-in for the server platform's setting values (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

public class IntegerConfig extends ConfigValue<Integer> {
    public IntegerConfig(Integer value) {
        super(value);
    }
}
