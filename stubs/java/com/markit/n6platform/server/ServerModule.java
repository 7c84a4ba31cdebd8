// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server;

import com.google.inject.Key;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.types.BooleanConfig;
import com.markit.n6platform.server.core.config.types.DurationConfig;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.config.types.SecretsCredentialConfig;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.markit.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.time.Clock;
import java.util.Properties;

/**
 * Binds the platform services and, for every key of the module settings file, a StringConfig,
 * BooleanConfig and SecretsCredentialConfig, plus an IntegerConfig or DurationConfig where the
 * value reads as one. A system property of the same name overrides the file.
 */
public class ServerModule extends N6Module {
    public static final String SETTINGS_RESOURCE = "module.properties";

    @Override
    public void configureBindings() {
        bind(LifeCycleManager.class).to(LifeCycleManagerImpl.class);
        bind(Clock.class).toInstance(Clock.systemUTC());
        Properties settings = loadSettings();
        for (String key : settings.stringPropertyNames()) {
            String value = System.getProperty(key, settings.getProperty(key)).trim();
            ModuleProperty annotation = moduleProperty(key);
            bind(Key.get(StringConfig.class, annotation)).toInstance(new StringConfig(value));
            bind(Key.get(BooleanConfig.class, annotation)).toInstance(new BooleanConfig(Boolean.parseBoolean(value)));
            bind(Key.get(SecretsCredentialConfig.class, annotation)).toInstance(new SecretsCredentialConfig(value));
            if (value.matches("-?\\d+")) {
                bind(Key.get(IntegerConfig.class, annotation)).toInstance(new IntegerConfig(Integer.parseInt(value)));
            } else if (DurationConfig.FORMAT.matcher(value).matches()) {
                bind(Key.get(DurationConfig.class, annotation)).toInstance(new DurationConfig(value));
            }
        }
    }

    static Properties loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = ServerModule.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("No " + SETTINGS_RESOURCE + " on the classpath");
            }
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    private static ModuleProperty moduleProperty(String key) {
        return new ModuleProperty() {
            @Override
            public String value() {
                return key;
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return ModuleProperty.class;
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof ModuleProperty property && key.equals(property.value());
            }

            @Override
            public int hashCode() {
                // As Annotation.hashCode defines it for the single member "value".
                return (127 * "value".hashCode()) ^ key.hashCode();
            }

            @Override
            public String toString() {
                return "@ModuleProperty(\"" + key + "\")";
            }
        };
    }

    @Override
    public String getName() {
        return "Server";
    }
}
