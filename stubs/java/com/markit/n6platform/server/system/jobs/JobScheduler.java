// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.system.jobs;

import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.types.BooleanConfig;
import com.markit.n6platform.server.core.config.types.DurationConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each enabled job on a scheduled executor, first after the initial delay, then once per
 * period; a run longer than the warning time is logged.
 */
@Singleton
public class JobScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(JobScheduler.class);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "n6-job-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void scheduleAtFixedRate(Job job, long initialDelayMillis, DurationConfig period,
                                    DurationConfig warnAfter, BooleanConfig enabled) {
        if (!Boolean.TRUE.equals(enabled.get())) {
            LOG.info("Job {} is disabled on this node", job.getName());
            return;
        }
        executor.scheduleAtFixedRate(() -> run(job, warnAfter.get()), initialDelayMillis,
                period.get().toMillis(), TimeUnit.MILLISECONDS);
    }

    private static void run(Job job, Duration warnAfter) {
        Instant start = Instant.now();
        try {
            JobResult result = job.run();
            LOG.info("Job {} finished: {}", job.getName(), result.isOk() ? "ok" : result);
        } catch (RuntimeException e) {
            LOG.error("Job {} failed", job.getName(), e);
        }
        Duration took = Duration.between(start, Instant.now());
        if (took.compareTo(warnAfter) > 0) {
            LOG.warn("Job {} took {}", job.getName(), took);
        }
    }
}
