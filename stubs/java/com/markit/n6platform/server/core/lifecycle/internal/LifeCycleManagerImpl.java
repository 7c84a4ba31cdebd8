// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.lifecycle.internal;

import com.google.inject.Singleton;
import com.markit.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the registered components in order, then releases waitForStartupReady; shuts them down
 * in reverse order.
 */
@Singleton
public class LifeCycleManagerImpl implements LifeCycleManager {
    private static final Logger LOG = LoggerFactory.getLogger(LifeCycleManagerImpl.class);
    private final List<LifeCycleComponent> components = new CopyOnWriteArrayList<>();
    private final CountDownLatch startupReady = new CountDownLatch(1);

    @Override
    public void register(LifeCycleComponent component) {
        components.add(component);
    }

    public void startAll() throws Exception {
        for (LifeCycleComponent component : components) {
            LOG.info("Starting {}", component.getClass().getSimpleName());
            component.start();
        }
        startupReady.countDown();
        LOG.info("All components started");
    }

    public void shutdownAll() {
        List<LifeCycleComponent> reversed = new ArrayList<>(components);
        Collections.reverse(reversed);
        for (LifeCycleComponent component : reversed) {
            try {
                component.shutdown();
            } catch (Exception e) {
                LOG.warn("Shutdown of {} failed", component.getClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public void waitForStartupReady() throws InterruptedException {
        startupReady.await();
    }
}
