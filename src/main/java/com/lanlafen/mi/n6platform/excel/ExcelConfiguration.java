/*
 * Supplies the server with the add-in's module set and logical name, and makes sure the Guice
 * custom class loading system property is set before any Guice object exists. The check runs both
 * when the class loads and on each construction.
 */
package com.lanlafen.mi.n6platform.excel;

import com.markit.n6platform.cloud.CloudModule;
import com.markit.n6platform.entitle.EntitleModule;
import com.markit.n6platform.restclient.RestClientModule;
import com.markit.n6platform.server.ServerModule;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.ServerConfiguration;

public class ExcelConfiguration implements ServerConfiguration {

    static final String GUICE_CUSTOM_CLASS_LOADING_PROPERTY = "guice_custom_class_loading";
    static final String GUICE_CUSTOM_CLASS_LOADING_CHILD = "CHILD";

    //set the property even before instantiating any Guice entity
    static {
        ensureGuiceCustomClassLoadingConfigured();
    }

    public ExcelConfiguration() {
        // Repeating the check is harmless because it writes the property only when it is absent.
        ensureGuiceCustomClassLoadingConfigured();
    }

    private static void ensureGuiceCustomClassLoadingConfigured() {
        // A value already present, for example one given with -D on the command line, is kept and
        // not overwritten with CHILD.
        if (System.getProperty(GUICE_CUSTOM_CLASS_LOADING_PROPERTY) == null) {
            System.setProperty(GUICE_CUSTOM_CLASS_LOADING_PROPERTY, GUICE_CUSTOM_CLASS_LOADING_CHILD);
        }
    }

    public N6Module[] getModules() {
        return new N6Module[]{
                new ExcelModule(),
                new ServerModule(),
                new CloudModule(),
                new RestClientModule(),
                EntitleModule.builder().withUserXS().bindRestClientToEntitlementDataProvider().build()
        };
    }

    public String getLogicalName() {
        return "Excel add-in";
    }
}
