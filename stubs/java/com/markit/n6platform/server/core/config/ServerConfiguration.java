// Stand-in for the server platform's configuration entry point (see README, "Stand-ins").
package com.markit.n6platform.server.core.config;

/**
 * What the host loads: the modules to build the injector from and the server's name.
 */
public interface ServerConfiguration {

    N6Module[] getModules();

    String getLogicalName();
}
