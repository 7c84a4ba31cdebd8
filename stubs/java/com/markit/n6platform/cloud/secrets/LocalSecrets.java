// Stand-in for the cloud secret store: secrets come from a local JSON file (see README, "Stand-ins").
package com.markit.n6platform.cloud.secrets;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads stubs/secrets.json (or the file named by the system property n6.secrets.file): one object
 * per secret name.
 */
public final class LocalSecrets {
    public static final String FILE_PROPERTY = "n6.secrets.file";

    private LocalSecrets() {
    }

    public static Map<String, Object> get(String secretName) {
        Map<String, Object> secret = all().get(secretName);
        if (secret == null) {
            throw new IllegalArgumentException("No secret named " + secretName + " in the secrets file");
        }
        return secret;
    }

    public static Map<String, Map<String, Object>> all() {
        Path file = Path.of(System.getProperty(FILE_PROPERTY, "stubs/secrets.json"));
        try {
            return new ObjectMapper().readValue(file.toFile(), new TypeReference<Map<String, Map<String, Object>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read secrets file " + file.toAbsolutePath(), e);
        }
    }
}
