/*
 * Parses the JSON array in the Excel.forward.rules property into forwarding rules once, during
 * construction, and hands them to RequestForwarder through the generated getter. A parse failure
 * is logged, reported to the incident tracker and rethrown as ExcelBaseException, so the singleton
 * is not created with a partial rule set.
 */
package com.lanlafen.mi.n6platform.excel.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.server.core.incidents.IncidentTracker;
import com.lanlafen.mi.n6platform.excel.ExcelFunctionalArea;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

@Singleton
public class ReqForwarderConfigManager {

    private final String forwardingRulesConfig;
    @Getter
    private final List<ReqForwarderRule> reqForwarderRules;
    private final LogManager logManager;
    /**
     * With default Jackson settings, a rule carrying a field other than endpoint or namespaces
     * fails the whole parse.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final IncidentTracker incidentTracker;

    @Inject
    public ReqForwarderConfigManager(IncidentTracker incidentTracker, LogManager logManager, @ModuleProperty("Excel.forward.rules") StringConfig forwardingRulesConfig) {
        this.incidentTracker = incidentTracker;
        this.logManager = logManager;
        this.forwardingRulesConfig = forwardingRulesConfig.get();
        // Must come last, because parsing reads the config text and uses the logger and tracker
        // assigned above.
        this.reqForwarderRules = createReqForwarderConfig();
    }

    private List<ReqForwarderRule> createReqForwarderConfig() {
        try {
            var rules =objectMapper.readValue(forwardingRulesConfig, ReqForwarderRule[].class);
            // The list is fixed-size, so callers cannot add or remove rules.
            return Arrays.asList(rules);
        } catch (Exception e) {
            logManager.logApplicationLevelInfo("Failed to parse request forwarder config" + e, null);
            incidentTracker.track(ReqForwarderConfigManager.class, "Failed to parse request forwarder config: " + e.getMessage(), null, ExcelFunctionalArea.INSTANCE);
            throw new ExcelBaseException(e);
        }
    }
}
