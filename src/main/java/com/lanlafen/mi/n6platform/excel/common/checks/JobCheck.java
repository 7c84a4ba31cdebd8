/*
 * Writes job failure records to a content log and registers a monitor check whose error tracker
 * reads that same log, using the shared check period and critical failure threshold. Jobs report
 * through trackJobFailure, which drops failures on Saturday and Sunday in UTC, so weekend failures
 * never reach the check.
 */
package com.lanlafen.mi.n6platform.excel.common.checks;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.content.ContentMetaDataOverride;
import com.markit.n6platform.server.core.content.log.ContentLog;
import com.markit.n6platform.server.core.content.log.ContentLogFactory;
import com.markit.n6platform.server.core.types.StructuredInfo;
import com.markit.n6platform.server.webconsole.checks.ErrorTracker;
import com.markit.n6platform.server.webconsole.checks.ErrorTrackerCheck;
import com.markit.n6platform.server.webconsole.checks.MonitorCheckRegistry;
import com.lanlafen.mi.n6platform.excel.ExcelFunctionalArea;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.logging.log.JobCheckLog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

@Singleton
public class JobCheck {
    private static final String CHECK_NAME = "check_job_error";
    private final ContentLog<JobCheckLog> jobCheckLog;

    @Inject
    public JobCheck(MonitorCheckRegistry registry, ContentLogFactory contentLogFactory) {
        jobCheckLog = contentLogFactory.create(JobCheckLog.class,
                new ContentMetaDataOverride("Check Logs", "Job Check", null),
                true);

        // The tracker watches the same log that trackJobFailure writes to, so only entries logged
        // there count toward the check.
        ErrorTracker<JobCheckLog> deliveryTracker = new ErrorTracker<>("check failures",
                jobCheckLog,
                GlobalConstants.CHECK_PERIOD,
                GlobalConstants.FAILURE_CRITICAL_THRESHOLD);

        // Registration happens in the constructor, which is why the module binds this class as an
        // eager singleton.
        registry.registerCheck(
                new ErrorTrackerCheck(CHECK_NAME, ExcelFunctionalArea.INSTANCE, deliveryTracker, null),
                GlobalConstants.ENABLE_CHECKS, getClass());
    }

    /**
     * Returns without effect on weekends; on weekdays each call appends exactly one record to the
     * job check log.
     */
    public void trackJobFailure(String message, StructuredInfo details, Throwable cause) {
        // Disregard job failures during the weekend
        if (!List.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
                .contains(LocalDate.now(ZoneOffset.UTC).getDayOfWeek())) {
            // The day is taken in UTC, not local time; a failure at 23:30 on a Friday in a UTC-5
            // zone falls at 04:30 Saturday UTC and is dropped.
            jobCheckLog.log(new JobCheckLog(message, details, cause));
        }
    }
}
