/*
 * Keeps cached head cursors fresh for namespaces that already have a key under
 * NAMESPACE_CURSOR_PREFIX in Redis. The constructor registers an anonymous Job that calls
 * updateCursor. Each run lists the matching keys and strips the prefix to get namespace names. For
 * each namespace it reads the first result of its stream through the retrieval client and rewrites
 * the key with a TTL as "cursor@at@UTC time". The job only refreshes existing keys and never adds
 * a namespace by itself.
 */
package com.lanlafen.mi.n6platform.excel.jobs.namespacecursor;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.server.core.config.types.BooleanConfig;
import com.markit.n6platform.server.core.config.types.DurationConfig;
import com.markit.n6platform.server.core.incidents.FunctionalArea;
import com.markit.n6platform.server.core.types.StructuredInfo;
import com.markit.n6platform.server.core.types.StructuredInfoUtils;
import com.markit.n6platform.server.system.jobs.Job;
import com.markit.n6platform.server.system.jobs.JobResult;
import com.markit.n6platform.server.system.jobs.JobScheduler;
import com.markit.n6platform.server.system.jobs.OkResult;
import com.markit.n6platform.util.json.JSON;
import com.lanlafen.mi.n6platform.excel.ExcelFunctionalArea;
import com.lanlafen.mi.n6platform.excel.common.checks.JobCheck;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.constants.Jobs;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.CommonUtils;
import com.lanlafen.mi.n6platform.excel.common.utils.DateCommonUtils;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;
import com.lanlafen.mi.n6platform.excel.n6restclient.ExcelLookupUser;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Singleton
public class NamespaceCursorUpdater {

    private static final String NAMESPACE_CURSOR_UPDATER = "Namespace Cursor Updater";
    private final RedisCacheManger redisCacheManger;
    private final NodeMetaData nodeMetaData;
    private final N6RetrievalRestClient n6RetrievalRestClient;
    private final LogManager logManager;
    private final JobCheck jobCheck;


   
    @Inject
    public NamespaceCursorUpdater(JobScheduler jobScheduler, RedisCacheManger redisCacheManger, NodeMetaData nodeMetaData, LogManager logManager, JobCheck jobCheck) {
        this.redisCacheManger = redisCacheManger;
        this.nodeMetaData = nodeMetaData;
        // The client comes from a static lookup rather than injection.
        this.n6RetrievalRestClient =  ExcelLookupUser.getN6RetrievalRestClient();
        this.logManager = logManager;
        this.jobCheck = jobCheck;
        scheduleNamespaceCursorUpdater(jobScheduler);
    }

    private void scheduleNamespaceCursorUpdater(JobScheduler jobScheduler) {
        // Registers the job with two "5 s" duration configs and a flag taken from whether this
        // node is the first node.
        jobScheduler.scheduleAtFixedRate(new Job() {
            @Override
            public String getName() {
                return NAMESPACE_CURSOR_UPDATER;
            }

            @Override
            public JobResult run() {
                try {
                    // Any exception escaping updateCursor is wrapped in ExcelBaseException.
                    return updateCursor();
                } catch (Exception e) {
                    throw new ExcelBaseException(e);
                }

            }

            @Override
            public FunctionalArea getFunctionalArea() {
                return ExcelFunctionalArea.INSTANCE;
            }
        }, 15_000, new DurationConfig("5 s"), new DurationConfig("5 s"), new BooleanConfig(nodeMetaData.isThisFirstNode()));
    }


    /**
     * A single try surrounds the whole loop, so one failing namespace stops the rest of that run.
     * With keys for A, B and C where B fails, A is refreshed but C is not.
     */
    JobResult updateCursor() {
        logManager.logJobInfo(Jobs.NAMESPACE_CURSOR_UPDATER, "Started Job Namespace Cursor Updater");
        StructuredInfo info = StructuredInfoUtils.fromMap(Map.of("Job", NAMESPACE_CURSOR_UPDATER));
        try {
            if (redisCacheManger.isConnected()) {
                List<String> namespaces = getRequiredNamespacesFromRedis();
                for (String namespace : namespaces) {
                    info = StructuredInfoUtils.fromMap(Map.of("namespace", namespace));
                    logManager.logJobInfo(Jobs.NAMESPACE_CURSOR_UPDATER,"Fetching latest cursor header for " + namespace);
                    Object content = getHeadCursorForNamespace(namespace, n6RetrievalRestClient);
                    info = StructuredInfoUtils.fromMap(Map.of("CursorHeader", "fetched cursor header for " + namespace));
                    // Each write resets the TTL, so keys stay alive while runs succeed and lapse
                    // after NS_CURSOR_UPDATER_TTL once they stop. A lapsed key drops out of later
                    // runs.
                    redisCacheManger.setValueWithTtl(GlobalConstants.NAMESPACE_CURSOR_PREFIX + namespace, GlobalConstants.NS_CURSOR_UPDATER_TTL, content.toString());
                    logManager.logJobInfo(Jobs.NAMESPACE_CURSOR_UPDATER, "Updated latest cursor header for " + namespace);
                }
            } else {
                logManager.logJobInfo(Jobs.NAMESPACE_CURSOR_UPDATER, "Redis is not connected");
            }
        } catch (Exception e) {
            logManager.logJobError(Jobs.NAMESPACE_CURSOR_UPDATER, "Error in cursor updater", e);
            // Interrupts are logged but not tracked as job failures, and the job still returns OK.
            if (!(e instanceof InterruptedException)) {
                jobCheck.trackJobFailure("Error in NamespaceCursorUpdater", info, e);
            }
        }
        return OkResult.INSTANCE;
    }

    // Value format: cursor@at@current UTC date time
    private Object getHeadCursorForNamespace(String namespace, N6RetrievalRestClient n6RetrievalRestClient) throws Exception {
        // The first stream result is read as text and parsed as a JSON map. A missing "cursor" or
        // "at" is concatenated as the text "null". For example, cursor "c1" and at "t1" give
        // "c1@t1@" followed by the current UTC time.
        Map<String, Object> cursorJsonMap = JSON.parseMap(CommonUtils.readAsString(n6RetrievalRestClient.stream(namespace).first().getResult()));
        return cursorJsonMap.get("cursor") + "@" + cursorJsonMap.get("at") + "@" + DateCommonUtils.formatCurrentDateTimeInUTCDateString();
    }


    private List<String> getRequiredNamespacesFromRedis() {
        // Keys are matched with the prefix followed by "*", and each name is recovered by cutting
        // off the prefix length. A key made of the prefix followed by "rates" yields "rates".
        List<String> list = redisCacheManger.getKeys(GlobalConstants.NAMESPACE_CURSOR_PREFIX + "*");
        return list.stream()
                .map(namespace -> namespace.substring(GlobalConstants.NAMESPACE_CURSOR_PREFIX.length()))
                .collect(Collectors.toList());
    }
}
