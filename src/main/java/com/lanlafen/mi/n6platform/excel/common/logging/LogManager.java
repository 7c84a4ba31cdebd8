/*
 * Keeps one set of content logs per Excel formula and per job, plus a login pair and one
 * application log, all built by the injected ContentLogFactory. Writes happen on a background
 * executor. Callers must first register logs with addFormulaLogs, addJobLogs, setupLoginLogs or
 * setupApplicationLogs. Each log method then finds its log by formula value or job name and checks
 * that the log exists and is active and that its required arguments are non-null. Only then does
 * it queue the write; any call that fails these checks is dropped without error.
 */
package com.lanlafen.mi.n6platform.excel.common.logging;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.content.ContentMetaDataOverride;
import com.markit.n6platform.server.core.content.log.ContentLog;
import com.markit.n6platform.server.core.content.log.ContentLogFactory;
import com.markit.n6platform.server.core.types.StructuredInfoUtils;
import com.markit.n6platform.server.system.threads.ExecutorServiceProvider;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.Jobs;
import com.lanlafen.mi.n6platform.excel.common.logging.log.ApiErrorLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.ApplicationErrorLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.ApplicationLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.InfoLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.JobErrorLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.JobInfoLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.LoginErrorLog;
import com.lanlafen.mi.n6platform.excel.common.logging.log.LoginInfoLog;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Guice keeps a single instance, so every caller shares these maps and the one executor.
 */
@Singleton
public class LogManager {

    /**
     * Stays null until setupApplicationLogs sets it, and until then logApplicationLevelInfo drops
     * its messages.
     */
    private final AtomicReference<ContentLog<ApplicationLog>> applicationLogs = new AtomicReference<>();

    /**
     * Keyed by the formula string given to addFormulaLogs, which the log calls match against
     * ExcelAddinFormulae.getVal(); the two error maps below use the same keys.
     */
    private final ConcurrentMap<String, ContentLog<InfoLog>> infoLogs = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, ContentLog<ApplicationErrorLog>> applicationErrorLogs = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, ContentLog<ApiErrorLog>> apiErrorLogs = new ConcurrentHashMap<>();

    /**
     * Set by setupLoginLogs together with loginErrorLogs, and both drop messages until then.
     */
    private final AtomicReference<ContentLog<LoginInfoLog>> loginInfoLogs = new AtomicReference<>();

    private final AtomicReference<ContentLog<LoginErrorLog>> loginErrorLogs = new AtomicReference<>();

    /**
     * Keyed by the job name from addJobLogs, matched against Jobs.getName().
     */
    private final ConcurrentMap<String, ContentLog<JobInfoLog>> jobInfoLogs = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, ContentLog<JobErrorLog>> jobErrorLogs = new ConcurrentHashMap<>();

    /**
     * Every write is handed to this executor, so the calling thread only runs the checks; clear
     * shuts it down.
     */
    private final ExecutorService executorService;

    private final ContentLogFactory contentLogFactory;

    @Inject
    public LogManager(ContentLogFactory contentLogFactory, ExecutorServiceProvider executorServiceProvider) {
        this.executorService = executorServiceProvider.newSingleThreadExecutor(LogManager.class, "N6 Logger for Excel Addin");
        this.contentLogFactory = contentLogFactory;
    }

    public void addFormulaLogs(String formula) {
        // For formula "X" this registers a log named "exceladdin.X.InfoLog" with path
        // "exceladdin/X/infoLog", and likewise for the two error logs. A second call for the same
        // formula keeps the first logs: create still runs, but putIfAbsent discards its result.
        infoLogs.putIfAbsent(formula, contentLogFactory.create(InfoLog.class, new ContentMetaDataOverride(formula,
                null, "exceladdin." + formula + ".InfoLog", "exceladdin/" + formula + "/infoLog"), true));
        applicationErrorLogs.putIfAbsent(formula, contentLogFactory.create(ApplicationErrorLog.class, new ContentMetaDataOverride(formula,
                null, "exceladdin." + formula + ".ApplicationErrorLog", "exceladdin/" + formula + "/applicationErrorLog"), true));
        apiErrorLogs.putIfAbsent(formula, contentLogFactory.create(ApiErrorLog.class, new ContentMetaDataOverride(formula,
                null, "exceladdin." + formula + ".ApiErrorLog", "exceladdin/" + formula + "/apiErrorLog"), true));
    }

    public void addJobLogs(String jobName) {
        // Same pattern for a job: job "J" gets "exceladdin.J.JobInfoLog" and
        // "exceladdin.J.JobErrorLog", and a repeat call keeps the stored logs.
        jobInfoLogs.putIfAbsent(jobName, contentLogFactory.create(JobInfoLog.class, new ContentMetaDataOverride(jobName,
                null, "exceladdin." + jobName + ".JobInfoLog", "exceladdin/" + jobName + "/jobInfoLog"), true));
        jobErrorLogs.putIfAbsent(jobName, contentLogFactory.create(JobErrorLog.class, new ContentMetaDataOverride(jobName,
                null, "exceladdin." + jobName + ".JobErrorLog", "exceladdin/" + jobName + "/jobErrorLog"), true));
    }

    public void setupLoginLogs() {
        // Uses set, not putIfAbsent, so each call replaces both login logs with new ones.
        loginInfoLogs.set(contentLogFactory.create(LoginInfoLog.class, new ContentMetaDataOverride(null,
                null, "exceladdin.LoginInfoLog", "exceladdin/LoginInfoLog"), true));
        loginErrorLogs.set(contentLogFactory.create(LoginErrorLog.class, new ContentMetaDataOverride(null,
                null, "exceladdin.LoginErrorLog", "exceladdin/LoginErrorLog"), true));
    }

    public void setupApplicationLogs() {
        // Also replaced on each call; this override takes three arguments, not four.
        applicationLogs.set(contentLogFactory.create(ApplicationLog.class, new ContentMetaDataOverride("E6 Logs",
                "Logs", null), true));
    }

    public void clear() {
        // Under the ExecutorService contract, writes already queued still run but new tasks are
        // not accepted.
        executorService.shutdown();
    }

    public void logInfo(final ExcelAddinFormulae formulaName, final String msg, final Map<String, Object> info) {
        // formulaName must be non-null. The entry is queued only if the log exists and is active
        // and both msg and info are non-null.
        final String formula = formulaName.getVal();
        if (infoLogs.get(formula) != null && infoLogs.get(formula).isActive() && msg != null && info != null) {
            executorService.execute(() -> infoLogs.get(formula).log(new InfoLog(msg, StructuredInfoUtils.fromMap(info))));
        }
    }

    public void logApplicationError(final ExcelAddinFormulae formulaName, final String msg, final Throwable throwable, final Map<String, Object> info) {
        final String formula = formulaName.getVal();
        // Only throwable is checked; msg and info pass through as given.
        if (applicationErrorLogs.get(formula) != null && applicationErrorLogs.get(formula).isActive() && throwable != null) {
            executorService.execute(() -> applicationErrorLogs.get(formula).log(new ApplicationErrorLog(msg, throwable, StructuredInfoUtils.fromMap(info))));
        }
    }

    public void logApiError(final ExcelAddinFormulae formulaName, final String msg, final Throwable throwable, final Map<String, Object> info) {
        final String formula = formulaName.getVal();
        // Stricter than logApplicationError: info must also be non-null, while msg may still be
        // null.
        if (apiErrorLogs.get(formula) != null && apiErrorLogs.get(formula).isActive() && throwable != null && info != null) {
            executorService.execute(() -> apiErrorLogs.get(formula).log(new ApiErrorLog(msg, throwable, StructuredInfoUtils.fromMap(info))));
        }
    }

    public void logJobInfo(final Jobs job, final String msg) {
        // A null msg drops the entry.
        final String jobName = job.getName();
        if (jobInfoLogs.get(jobName) != null && jobInfoLogs.get(jobName).isActive() && msg != null) {
            executorService.execute(() -> jobInfoLogs.get(jobName).log(new JobInfoLog(msg)));
        }
    }

    public void logJobError(final Jobs job, final String msg, final Throwable throwable) {
        final String jobName = job.getName();
        // A null throwable drops the entry; msg may be null.
        if (jobErrorLogs.get(jobName) != null && jobErrorLogs.get(jobName).isActive() && throwable != null) {
            executorService.execute(() -> jobErrorLogs.get(jobName).log(new JobErrorLog(msg, throwable)));
        }
    }

    public void logLoginInfo(final String msg, final Map<String, Object> info) {
        // Only msg is checked; info reaches StructuredInfoUtils.fromMap as given.
        if (loginInfoLogs.get() != null && loginInfoLogs.get().isActive() && msg != null) {
            executorService.execute(() -> loginInfoLogs.get().log(new LoginInfoLog(msg, StructuredInfoUtils.fromMap(info))));
        }
    }

    public void logLoginError(final String msg, final Throwable throwable, final Map<String, Object> info) {
        // Requires msg, throwable and info to be non-null, the strictest check in this class.
        if (loginErrorLogs.get() != null && loginErrorLogs.get().isActive() && msg != null && throwable != null && info != null) {
            executorService.execute(() -> loginErrorLogs.get().log(new LoginErrorLog(msg, throwable, StructuredInfoUtils.fromMap(info))));
        }
    }

    public void logApplicationLevelInfo(final String msg, final Map<String, Object> info) {
        if (applicationLogs.get() != null && applicationLogs.get().isActive() && msg != null) {
            // Only here is a null info mapped explicitly to a null StructuredInfo, which
            // ApplicationLog.getInfoMap then returns as null.
            executorService.execute(() -> applicationLogs.get().log(new ApplicationLog(msg, Objects.nonNull(info) ? StructuredInfoUtils.fromMap(info) : null)));
        }
    }
}
