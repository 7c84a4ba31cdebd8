/*
 * Registers itself with the lifecycle manager at construction, and its start method launches a
 * separate thread that waits for platform startup, then registers every formula and job name with
 * the content generators and the log manager, sets up login and application logs, and starts the
 * HTTP client. Shutdown removes the same formula and job names from the generators and stops the
 * HTTP client. The log manager entries are not removed on shutdown.
 */
package com.lanlafen.mi.n6platform.excel;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.incidents.IncidentTracker;
import com.markit.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.markit.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.markit.n6platform.server.system.threads.internal.thread.N6ThreadFactory;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.Jobs;
import com.lanlafen.mi.n6platform.excel.common.content.AllFormulaeContentGenerator;
import com.lanlafen.mi.n6platform.excel.common.content.JobContentGenerator;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.n6restclient.HttpClientProvider;

import java.util.Arrays;

@Singleton
public class ApplicationController implements LifeCycleComponent {
    private final LogManager logManager;
    private final AllFormulaeContentGenerator allFormulaeContentGenerator;
    private final JobContentGenerator jobContentGenerator;
    private final IncidentTracker incidentTracker;
    private final HttpClientProvider httpClientProvider;
    private final N6ThreadFactory n6ThreadFactory;
    private final LifeCycleManager lifeCycleManager;

    @Inject
    public ApplicationController(final LifeCycleManagerImpl lifeCycleManager,
                                 final LogManager logManager,
                                 final AllFormulaeContentGenerator allFormulaeContentGenerator,
                                 final JobContentGenerator jobContentGenerator,
                                 final IncidentTracker incidentTracker,
                                 final HttpClientProvider httpClientProvider) {
        this.lifeCycleManager = lifeCycleManager;
        // Registering inside the constructor means the component joins the lifecycle as soon as
        // Guice builds it, which relies on the eager singleton binding in the module.
        this.lifeCycleManager.register(this);
        this.incidentTracker = incidentTracker;
        this.logManager = logManager;

        this.httpClientProvider = httpClientProvider;

        this.allFormulaeContentGenerator = allFormulaeContentGenerator;
        this.jobContentGenerator = jobContentGenerator;

        // The factory reports thread failures through the incident tracker, so errors in the
        // startup thread are recorded rather than lost.
        this.n6ThreadFactory = new N6ThreadFactory(ApplicationController.class,
                "Excel Add-in StartUp Thread Factory",
                this.incidentTracker,
                false,
                true);
    }

    /**
     * Returns as soon as the thread is launched; all setup below runs asynchronously, so callers
     * cannot assume loggers or the HTTP client are ready when this returns.
     */
    public void start() throws InterruptedException {
        n6ThreadFactory
                .newThread(() -> {
                    try {
                        // Blocks until the lifecycle manager reports that all modules have
                        // started, so the generators and log manager are ready before names are
                        // registered.
                        lifeCycleManager.waitForStartupReady();
                    } catch (InterruptedException ie) {
                        // An interrupt is only recorded as an incident; execution falls through
                        // and the setup below still runs.
                        incidentTracker.track(ApplicationController.class,
                                "Interrupted when waiting for all modules to start",
                                null,
                                ExcelFunctionalArea.INSTANCE,
                                ie);
                    }

                    // Set up Loggers
                    Arrays.stream(ExcelAddinFormulae.values())
                            .forEach(x -> createAllFormulaeLogger(x.getVal()));

                    // Each job name gets the same pairing as each formula: a generator entry plus
                    // its own job log.
                    Arrays.stream(Jobs.values())
                            .forEach(x -> createJobLogger(x.getName()));

                    logManager.setupLoginLogs();
                    logManager.setupApplicationLogs();

                    // The HTTP client is started last, after every log it might write to exists.
                    httpClientProvider.startHttpClient();
                })
                .start();
    }

    /**
     * The generator entry and the log are created together so that each supported formula has its
     * log.
     */
    private void createAllFormulaeLogger(String formula) {
        allFormulaeContentGenerator.addSupportedFormulae(formula);
        logManager.addFormulaLogs(formula);
    }

    private void createJobLogger(String jobName) {
        jobContentGenerator.addJobName(jobName);
        logManager.addJobLogs(jobName);
    }

    /**
     * Only the generator entry is removed; the formula log created at startup stays with the log
     * manager.
     */
    private void removeAllFormulaeLogger(String formula) {
        allFormulaeContentGenerator.removeSupportedFormulae(formula);
    }

    private void removeJobLogger(String jobName) {
        jobContentGenerator.removeJobName(jobName);
    }

    /**
     * Runs on the caller's thread and unwinds the generator registrations made by the startup
     * thread before stopping the HTTP client.
     */
    public void shutdown() throws Exception {
        Arrays.stream(ExcelAddinFormulae.values())
                .forEach(x -> removeAllFormulaeLogger(x.getVal()));

        Arrays.stream(Jobs.values())
                .forEach(x -> removeJobLogger(x.getName()));

        httpClientProvider.stopHttpClient();
    }
}
