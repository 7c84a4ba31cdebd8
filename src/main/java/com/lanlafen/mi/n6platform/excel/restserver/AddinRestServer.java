/*
 * Builds and runs the embedded Jetty server hosting the Jersey REST resources and the static
 * add-in UI. start blocks, holding the server lock, until Redis reports a connection, then builds
 * the server. It hands the actual Jetty start to a daemon thread that waits for the lifecycle
 * manager's startup-ready signal. shutdown stops and clears the server, and a change to the
 * configured port triggers shutdown followed by start.
 */
package com.lanlafen.mi.n6platform.excel.restserver;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.incidents.IncidentTracker;
import com.markit.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.lanlafen.mi.n6platform.excel.ExcelFunctionalArea;
import com.lanlafen.mi.n6platform.excel.auth.RequestInterceptor;
import com.lanlafen.mi.n6platform.excel.common.utils.ExcelUrlService;
import com.lanlafen.mi.n6platform.excel.filter.RequestForwarder;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.inject.hk2.AbstractBinder;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.validation.ValidationFeature;

@Slf4j
@Singleton
public class AddinRestServer implements LifeCycleComponent {
    public static final String MAIN_REST_PACKAGE = "com.lanlafen.mi.n6platform.excel";
    /**
     * Pause between Redis connection checks while start is waiting.
     */
    public static final long DEFAULT_WAIT_FOR_REDIS_INTERVAL_MILLIS = 10000L;
    private final IntegerConfig restPort;
    private final LifeCycleManager lifeCycleManager;
    private final GuiceBridgeBinder bridge;
    private final Clock clock;
    /**
     * Holds the running server, or null when none is running, and also serves as the lock that
     * serialises start and shutdown.
     */
    private final AtomicReference<Server> server = new AtomicReference<>();
    private final CustomResourceHandler customResourceHandler;
    private final RedisCacheManger redisCacheManger;
    private final ExcelUrlService excelUrlService;
    private final RequestForwarder requestForwarder;
    @Setter
    private long waitForRedisIntervalMillis = DEFAULT_WAIT_FOR_REDIS_INTERVAL_MILLIS;

    @Inject
    public AddinRestServer(@ModuleProperty("Excel.rest.port") IntegerConfig restPort,
                           CustomResourceHandler customResourceHandler,
                           IncidentTracker incidentTracker,
                           LifeCycleManager lifeCycleManager,
                           GuiceBridgeBinder bridge,
                           Clock clock,
                           RedisCacheManger redisCacheManger,
                           ExcelUrlService excelUrlService,
                           RequestForwarder requestForwarder) {
        this.customResourceHandler = customResourceHandler;
        this.restPort = restPort;
        this.lifeCycleManager = lifeCycleManager;
        this.bridge = bridge;
        this.clock = clock;
        this.redisCacheManger = redisCacheManger;
        this.excelUrlService = excelUrlService;
        this.requestForwarder = requestForwarder;
        // Restart on a port change: shutdown first so that start sees no server and builds one
        // bound to the new port. Failures are reported to the incident tracker, not thrown.
        this.restPort.addListener(() -> {
            try {
                shutdown();
                start();
            } catch (Exception exception) {
                incidentTracker.track(AddinRestServer.class, "Restarting Addin REST server.", null,
                        ExcelFunctionalArea.INSTANCE, exception);
            }
        });
        lifeCycleManager.register(this);
    }

    @Override
    public void start() throws Exception {
        // The lock is held for the whole Redis wait, so a concurrent shutdown or restart blocks
        // until this returns.
        synchronized (server) {
            // Calling start again while a server exists does nothing.
            if (server.get() != null) {
                return;
            }
            while (true) {
                // wait until Redis is available.
                if (!isRedisOnline()) {
                    log.warn("Sleeping before retrying to start REST server.");
                    try {
                        Thread.sleep(waitForRedisIntervalMillis);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        // Interruption restores the flag and leaves without starting any server.
                        break;
                    }
                } else {
                    startServer();
                    break;
                }
            }
        }
    }

    /**
     * Any exception from the connection check counts as Redis being offline.
     */
    private boolean isRedisOnline() {
        try {
            if (redisCacheManger.isConnected()) {
                return true;
            } else {
                log.warn("Redis not available yet.");
                return false;
            }
        } catch (Exception e) {
            log.warn("Redis not available yet: {}", ExceptionUtils.getStackTrace(e));
        }
        return false;
    }

    private void startServer() {
        ResourceConfig resourceConfig = new ResourceConfig().packages(MAIN_REST_PACKAGE);
        // A buffer size of 0 stops Jersey from buffering responses to compute Content-Length.
        resourceConfig.property("jersey.config.server.contentLength.buffer", 0);
        resourceConfig.register(bridge);
        resourceConfig.register(ObjectMapperProvider.class);
        resourceConfig.register(requestForwarder);
        resourceConfig.register(RequestInterceptor.class);
        resourceConfig.register(ServerExceptionMapper.class);
        resourceConfig.register(new ValidationFeature());
        resourceConfig.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        resourceConfig.register(new AbstractBinder() {
            protected void configure() {
                bind(RequestProvider.class).to(RequestProvider.class);
            }
        });
        // Created without starting; the start happens later on the startup thread.
        Server newServer = JettyHttpContainerFactory.createServer(URI.create("http://localhost:" + restPort.get() + "/"), resourceConfig, false);
        // Must be set before initJettyConnector, which reads the server from this reference.
        server.set(newServer);
        initJettyConnector();
        // The resource handler wraps Jersey's handler, so the host check and headers run on every
        // request and paths it does not serve reach Jersey.
        customResourceHandler.setHandler(newServer.getHandlers().getFirst());
        newServer.setHandler(customResourceHandler);
        // Runs after initJettyConnector, so it overrides the send-server-version true set there.
        disableSendingJettyVersion(newServer);
        Instant startWaiting = clock.instant();
        // start returns while this daemon thread is still waiting; the server accepts requests
        // only once the lifecycle manager reports startup ready.
        Thread startUpThread = new Thread(() -> waitForStartupReady(startWaiting, newServer));
        startUpThread.setName("waitForStartupReady-thread");
        startUpThread.setDaemon(true);
        startUpThread.start();
        log.info("Actor complete, start-up thread {}.", startUpThread.getState());
    }

    private static void disableSendingJettyVersion(Server newServer) {
        for (Connector connector : newServer.getConnectors()) {
            for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
                if (connectionFactory instanceof HttpConnectionFactory httpConnectionFactory) {
                    HttpConfiguration httpConfiguration = httpConnectionFactory.getHttpConfiguration();
                    httpConfiguration.setSendServerVersion(false);
                    // Strict RFC 3986 parsing, except that ambiguous path encodings and separators
                    // are accepted.
                    httpConfiguration.setUriCompliance(UriCompliance.from("RFC3986,AMBIGUOUS_PATH_ENCODING,AMBIGUOUS_PATH_SEPARATOR"));
                }
            }
        }
    }

    private void waitForStartupReady(Instant startWaiting, Server server) {
        log.info("waitForStartupReady - waiting.");
        try {
            lifeCycleManager.waitForStartupReady();
            // Measures only the wait for startup readiness, since it is taken before server.start.
            Duration waitDuration = Duration.between(startWaiting, clock.instant());
            server.start();
            log.info("waitForStartupReady - ready ({}).", waitDuration);
        } catch (InterruptedException intex) {
            log.error("waitForStartupReady - interrupted.", intex);
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("waitForStartupReady - Server did not start successfully.", ex);
        }
        // Logs the final state whether the start succeeded, failed or was interrupted.
        log.info("waitForStartupReady - done. State: {}", server.getState());
    }

    private void initJettyConnector() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSecureScheme("http");
        httpConfig.setSecurePort(restPort.get());
        // 32 KiB output buffer, with request and response headers each capped at 8 KiB.
        httpConfig.setOutputBufferSize(32 * 1024);
        httpConfig.setRequestHeaderSize(8 * 1024);
        httpConfig.setResponseHeaderSize(8 * 1024);
        httpConfig.setSendServerVersion(true);
        httpConfig.setSendDateHeader(false);
        try {
            // If the URL service throws a NullPointerException because its DNS name or port is
            // missing, the connector is built with no customizer.
            httpConfig.setCustomizers(List.of(new HostHeaderCustomizer(excelUrlService.getDns(), excelUrlService.getPort())));
        } catch (NullPointerException e) {
            // no host header customizer when DNS or port is not available
        }
        ServerConnector serverConnector = createHttpConnector(httpConfig);
        // Replaces the default connectors so only this plain-HTTP connector, on the configured
        // port, is used.
        server.get().setConnectors(new Connector[]{serverConnector});
    }

    private ServerConnector createHttpConnector(HttpConfiguration httpConfig) {
        log.warn("RUNNING IN UNSECURE HTTP MODE!!! THIS WILL ONLY WORK WITH CloudStatus.authenticationEnabled=false");
        ServerConnector serverConnector = new ServerConnector(server.get(),
                new HttpConnectionFactory(httpConfig));
        serverConnector.setName("http");
        serverConnector.setPort(restPort.get());
        return serverConnector;
    }

    @Override
    public void shutdown() throws Exception {
        // Clearing the reference after stopping lets a later start build a fresh server.
        synchronized (server) {
            Server currentServer = server.get();
            if (currentServer != null) {
                currentServer.stop();
                server.set(null);
            }
        }
    }
}
