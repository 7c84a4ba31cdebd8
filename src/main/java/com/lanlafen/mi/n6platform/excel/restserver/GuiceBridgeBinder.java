/*
 * Connects the Guice injector to Jersey's HK2 container, so Jersey resources can receive
 * Guice-managed objects. It is registered as a Jersey feature, and configure runs while the
 * resource configuration is being set up.
 */
package com.lanlafen.mi.n6platform.excel.restserver;

import com.google.inject.Injector;

import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.InjectionManagerProvider;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;

public class GuiceBridgeBinder implements Feature {

    private final Injector injector;

    public GuiceBridgeBinder(Injector injector) {
        this.injector = injector;
    }

    @Override
    public boolean configure(FeatureContext context) {
        InjectionManager injectionManager = InjectionManagerProvider.getInjectionManager(context);
        ServiceLocator serviceLocator = injectionManager.getInstance(ServiceLocator.class);
        // The bridge must be initialised on the locator before the bridge service can be looked up
        // from it.
        GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator);
        GuiceIntoHK2Bridge guiceBridge = serviceLocator.getService(GuiceIntoHK2Bridge.class);
        guiceBridge.bridgeGuiceInjector(injector);
        return true;
    }
}
