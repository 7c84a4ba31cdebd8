// Stand-in for the server platform's server information (see README, "Stand-ins").
package com.markit.n6platform.server.core.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.types.StringConfig;

/**
 * Environment and build number of this server, from the module settings.
 */
@Singleton
public class ServerInfoProvider {
    private final StringConfig environment;
    private final StringConfig buildNumber;

    @Inject
    public ServerInfoProvider(@ModuleProperty("Server.environment") StringConfig environment,
                              @ModuleProperty("Server.buildNumber") StringConfig buildNumber) {
        this.environment = environment;
        this.buildNumber = buildNumber;
    }

    public StringConfig getEnvironment() {
        return environment;
    }

    public String getBuildNumber() {
        return buildNumber.get();
    }
}
