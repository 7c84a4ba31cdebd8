/*
 * Builds the price matrix for a fixed-income formula request. The request's asOf becomes a New
 * York date window covering that day and the three days before it, expressed in UTC. Valid
 * identifiers are split by length into 12-character ISINs and 9-character CUSIPs, and three
 * namespaces are queried in parallel. Each namespace task finds the latest batch run in the
 * window, keeps runs whose batch id is allowed, fetches prices and writes rows into its own map.
 * The maps are merged with a fixed precedence, then a header row plus one row per requested
 * identifier is returned with the cached namespace cursors.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidApiKeyException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.FieldExtractor;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedTimeSeriesRequest;
import com.lanlafen.mi.n6platform.excel.requests.incoming.FixedIncomeRequest;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

@Singleton
public class FixedIncomeHandler extends HandlerBase {

    private final LogManager logManager;
    /**
     * The three namespaces queried in parallel by doHandle and whose cursors are read back from
     * Redis; the list's toString form is also stored as the context namespace.
     */
    private final List<String> supportedNamespaces = List.of("sppd", "csbpd", "mbpd");

    @Inject
    public FixedIncomeHandler(LogManager logManager,
                              RedisCacheManger redisCacheManger,
                              ApiClient apiClient) {

        super(redisCacheManger, apiClient);
        this.logManager = logManager;
    }

    /**
     * Any failure in a namespace task propagates out of this method after logging, so one failing
     * namespace fails the whole request rather than yielding partial rows.
     */
    @Override
    protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception {
        requestContext.setRequestType(ExcelAddinFormulae.IHSMFI.getVal());
        // Stores the list's string form, so the context sees all three namespaces as one
        // bracketed, comma-separated value.
        requestContext.setNamespace(supportedNamespaces.toString());
        FixedIncomeRequest fixedIncomeRequest = (FixedIncomeRequest) requestBody;

        // Parse asOf date from request into a LocalDate and calculate from-date
        LocalDate toDate;
        try {
            // The expected input is a date followed by a literal Z; any other shape, or a null
            // asOf, falls into the catch and uses today.
            toDate = LocalDate.parse(fixedIncomeRequest.getAsOf(), DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'"));
        } catch (Exception e) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "Error parsing asOf date, defaulting to current date", e, null);
            // LocalDate.now() uses the JVM default zone, not New York, so near midnight the
            // fallback day can differ from the New York day.
            toDate = LocalDate.now();
        }
        // A three-day lookback plus the asOf day gives a four-day window in which
        // getAsofForLatestBatch looks for the newest batch run.
        LocalDate fromDate = toDate.minusDays(3);
        // Index 0 is the start of fromDate and index 1 is 23:59:59 of toDate, both in New York
        // time converted to UTC strings.
        String[] fromAndToUtcDates = localDateAsUtcFromAndTo("America/New_York", fromDate, toDate);
        // Trimmed fields are written back because the header row and processResponse read the
        // request's fields, while the API calls use the extended copy below.
        fixedIncomeRequest.setFields(fixedIncomeRequest.getFields().stream()
                .map(String::trim).toList());

        // Add isin and cusip to the fields list
        List<String> fields = new ArrayList<>(fixedIncomeRequest.getFields());
        // isin and cusip are added only to the copy sent to the API, so each returned price
        // carries the identifier that getPricesBySource keys its rows by; they never appear as
        // output columns.
        fields.add("isin");
        fields.add("cusip");

        fixedIncomeRequest.setIdentifiers(fixedIncomeRequest.getIdentifiers().stream()
                .map(String::trim).toList());
        // The context receives the trimmed identifiers before validation, so it keeps the caller's
        // original values, not the invalid-identifier marker.
        requestContext.setIdentifiers(fixedIncomeRequest.getIdentifiers());

        // Validating identifiers
        String pattern = "^[A-Z\\d]{9}$|^[A-Z\\d]{12}$";
        // Only exactly 9 or 12 uppercase letters or digits pass; lowercase or other lengths become
        // the marker, whose length is neither 9 nor 12, so it joins neither list below and later
        // gets a blank row.
        fixedIncomeRequest.setIdentifiers(fixedIncomeRequest.getIdentifiers().stream()
                .map(i -> i.matches(pattern) ? i : "#InvalidIdentifier!").toList());

        // Duplicates are kept, so a repeated ISIN is sent to the API twice but still maps to one
        // result entry.
        List<String> isins = fixedIncomeRequest.getIdentifiers().stream()
                .filter(s -> s.length() == 12)
                .collect(Collectors.toCollection(ArrayList::new));
        List<String> cusips = fixedIncomeRequest.getIdentifiers().stream()
                .filter(s -> s.length() == 9)
                .collect(Collectors.toCollection(ArrayList::new));

        // Fetch prices from different sources and combine
        Map<String, List<Object>> result = new HashMap<>();

        // When every identifier is invalid, no API call is made and every row is the identifier
        // followed by blanks.
        if (!isins.isEmpty() || !cusips.isEmpty()) {
            // Separate result maps for parallel execution (one per namespace)
            // Copy isins and cusips lists for thread safety since getPricesBySource modifies them
            Map<String, List<Object>> resultSppd = new HashMap<>();
            Map<String, List<Object>> resultCsbpd = new HashMap<>();
            Map<String, List<Object>> resultMbpd = new HashMap<>();

            // Each task runs on the common pool and receives fresh copies of isins and cusips
            // because getPricesBySource removes matched ids from them. Each also gets its own
            // result map, so no map is written by two threads.
            CompletableFuture<Void> sppdFuture = CompletableFuture.runAsync(
                    () -> getPricesBySource("sppd", fields, fixedIncomeRequest, fromAndToUtcDates,
                            requestContext.getAuthApikey(), new ArrayList<>(isins), new ArrayList<>(cusips), resultSppd, requestContext));

            CompletableFuture<Void> csbpdFuture = CompletableFuture.runAsync(
                    () -> getPricesBySource("csbpd", fields, fixedIncomeRequest, fromAndToUtcDates,
                            requestContext.getAuthApikey(), new ArrayList<>(isins), new ArrayList<>(cusips), resultCsbpd, requestContext));

            CompletableFuture<Void> mbpdFuture = CompletableFuture.runAsync(
                    () -> getPricesBySource("mbpd", fields, fixedIncomeRequest, fromAndToUtcDates,
                            requestContext.getAuthApikey(), new ArrayList<>(isins), new ArrayList<>(cusips), resultMbpd, requestContext));

            // Wait for all namespace calls to complete before continuing.
            // If any namespace fails, log which ones failed and rethrow.
            try {
                // allOf completes only after all three futures finish, so the
                // isCompletedExceptionally checks below see final states and list every failed
                // namespace.
                CompletableFuture.allOf(sppdFuture, csbpdFuture, mbpdFuture).join();
            } catch (CompletionException e) {
                // join wraps the first failure in a CompletionException; its cause is normally the
                // exception thrown inside getPricesBySource.
                Throwable cause = e.getCause();
                Map<String, CompletableFuture<Void>> futuresByNamespace = Map.of(
                        "sppd", sppdFuture, "csbpd", csbpdFuture, "mbpd", mbpdFuture);
                String failedNamespaces = futuresByNamespace.entrySet().stream()
                        .filter(entry -> entry.getValue().isCompletedExceptionally())
                        .map(Map.Entry::getKey)
                        .collect(Collectors.joining(", "));
                logManager.logApplicationError(ExcelAddinFormulae.IHSMFI,
                        "IHSMFI parallel fetch failed for namespace(s): " + failedNamespaces, cause, null);
                // An unchecked cause is rethrown as is; otherwise the CompletionException wrapper
                // itself is thrown.
                throw cause instanceof RuntimeException ? (RuntimeException) cause : e;
            }

            // Merge the per-namespace results back
            result.putAll(resultMbpd);
            // putAll overwrites existing keys, so precedence is sppd over csbpd over mbpd. For
            // example, an ISIN priced by both mbpd and sppd keeps the sppd row.
            result.putAll(resultCsbpd);
            result.putAll(resultSppd);
        }
        List<List<Object>> finalResult = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        headers.add("Identifier");
        // Headers come from the trimmed requested fields only, so the header width matches each
        // row built by processResponse: one identifier plus one value per field.
        headers.addAll(fixedIncomeRequest.getFields());
        finalResult.add(new ArrayList<>(headers));

        // Build final result matrix
        for (String identifier : fixedIncomeRequest.getIdentifiers()) {
            // Rows follow the request's identifier order. A duplicate identifier yields the same
            // row list twice, and a marker or unpriced identifier falls to the else branch.
            if (result.containsKey(identifier)) {
                finalResult.add(result.get(identifier));
            } else {
                List<String> emptyData = new ArrayList<>();
                emptyData.add(identifier);
                // The empty-string padding keeps unmatched rows as wide as the header; with two
                // fields an unmatched row is the identifier followed by two blanks.
                emptyData.addAll(Collections.nCopies(fixedIncomeRequest.getFields().size(), ""));
                finalResult.add(new ArrayList<>(emptyData));
            }
        }
        // Cursors are read for all supported namespaces regardless of which ones returned data.
        Map<String, Object> namespaceCursors = GetLastCursorHandler.getLastCursorFromRedis(supportedNamespaces, redisCacheManger);

        // Build and return response
        Map<String, Object> responseToReturn = new HashMap<>();
        responseToReturn.put("matrix", finalResult);
        // The dt and cursors values are produced by inherited helpers; matrix is the header row
        // followed by the data rows.
        responseToReturn.put("dt", fetchCurrentTimeMinusTenSeconds());
        responseToReturn.put("cursors", getStringLongMap(namespaceCursors));
        return responseToReturn;
    }

    /**
     * Fills result with one row per identifier priced in this namespace. isins and cusips must be
     * lists the caller no longer needs, because matched ids are removed from them.
     */
    public void getPricesBySource(String namespace, List<String> fields, FixedIncomeRequest fixedIncomeRequest,
                                  String[] fromAndToUtcDates, String apiKey, List<String> isins,
                                  List<String> cusips, Map<String, List<Object>> result, RequestContext requestContext) {
        String snap = fixedIncomeRequest.getSnapshot();
        List<String> requestedFields = new ArrayList<>();
        // Element 1 of the mapped triple is the API field name; the extra query in element 2 is
        // applied later by processResponse.
        fields.forEach(f -> requestedFields.add(mapFieldAsEntityFieldExtraQuery(f, namespace)[1]));

        // Determine entity based on namespace
        String entity = GlobalConstants.DEFAULT_ENTITY_MAP.get(namespace.toLowerCase());
        // A namespace missing from the default entity map falls back to the shared default entity.
        entity = Objects.isNull(entity) ? GlobalConstants.DEFAULT_ENTITY_FALLBACK : entity;

        // Validate and adjust field names for the entity
        List<String> apiFieldNames = validateFieldsAndMakeCaseSensitive(namespace, entity, requestedFields);

        // Nulls are dropped and everything up to the last whitespace is stripped, so "a b c"
        // becomes "c".
        apiFieldNames = apiFieldNames.stream().distinct()
                .filter(Objects::nonNull)
                .map(x -> x.trim().replaceAll("^.*\\s", ""))
                .toList();

        try {
            // Fetch the Asof for the latest batch
            String asOf = getAsofForLatestBatch(namespace, snap, fromAndToUtcDates, apiKey);
            // batchRunIds and batches grow in step, so index i in both lists belongs to the same
            // allowed batch run.
            List<String> batches = new ArrayList<>();
            List<String> batchRunIds = new ArrayList<>();

            // Returning leaves this namespace's map empty; doHandle then shows the identifiers
            // with blank values unless another namespace priced them.
            if (Objects.isNull(asOf)) {
                logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "No valid batch found for namespace: " + namespace, null, null);
                return;
            }

            // Fetch batchRuns and batches for the specific Asof
            List<Map<String, Object>> batchRows = getBatchIdsAndBatchRunIds(namespace, asOf, apiKey);
            // Runs whose batch entry is missing, or whose batch id is not in the allowed set, are
            // skipped entirely.
            for (Map<String, Object> batchRun : batchRows) {
                @SuppressWarnings("unchecked")
                Map<String, String> batch = (Map<String, String>) batchRun.get("batch");
                if (batch != null && GlobalConstants.IHSMFI_ALLOWED_BATCHES.contains(batch.get("id"))) {
                    batchRunIds.add((String) batchRun.get("id"));
                    batches.add(batch.get("id"));
                }
            }

            // Process for ISINs
            if (!batchRunIds.isEmpty() && !isins.isEmpty()) {
                // The ISIN and CUSIP queries are made separately, each filtered by the same
                // allowed batch runs and batches.
                List<Map<String, Object>> enrichedPrices = enrichPrices(namespace, entity, "isin", isins, batchRunIds, batches, apiFieldNames, fixedIncomeRequest.getAsOf(), apiKey);
                for (Map<String, Object> price : enrichedPrices) {
                    String id = (String) price.get("isin");
                    if (Objects.nonNull(id)) {
                        // Only rows whose isin is present are kept; rows are keyed by the returned
                        // isin, so doHandle finds them only when that value equals the requested
                        // identifier exactly.
                        isins.remove(id);
                        processResponse(namespace, id, price, fixedIncomeRequest.getFields(), result, requestContext);
                    }
                }
            }

            // Process for CUSIPs
            if (!batchRunIds.isEmpty() && !cusips.isEmpty()) {
                // A price row keyed by cusip here can overwrite an ISIN-keyed row only when the
                // two keys are equal, which the length split prevents.
                List<Map<String, Object>> enrichedPrices = enrichPrices(namespace, entity, "cusip", cusips, batchRunIds, batches, apiFieldNames, fixedIncomeRequest.getAsOf(), apiKey);
                for (Map<String, Object> price : enrichedPrices) {
                    String id = (String) price.get("cusip");
                    if (Objects.nonNull(id)) {
                        cusips.remove(id);
                        processResponse(namespace, id, price, fixedIncomeRequest.getFields(), result, requestContext);
                    }
                }
            }

        } catch (Exception e) {
            // Log and rethrow with a namespace-specific message
            logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "Error fetching fixed income prices for namespace: " + namespace, e, null);
            // Every failure is rewrapped with the namespace in its message, including an invalid
            // API key rethrown by enrichPrices and a malformed asOf from getAsofForLatestBatch.
            throw new ExcelBaseException("Error fetching fixed income prices for namespace: " + namespace, e);
        }

    }

    /**
     * Returns the greatest asOf among BatchRun rows for batch snap+"00" inside the UTC window, or
     * null when no row has an asOf.
     */
    public String getAsofForLatestBatch(String namespace, String snap, String[] fromAndToUtcDates, String apiKey) {
        EnhancedLatestRequest latestRequest = apiClient.getLatestRequest(namespace, "BatchRun")
                .customParam("batch", snap + "00")
                .customParam("rangefield", "asOf")
                .customParam("from", fromAndToUtcDates[0])
                .customParam("to", fromAndToUtcDates[1])
                .fields(List.of("id", "asOf"))
                .readTimeout(GlobalConstants.N6_DEFAULT_TIMEOUT);

        List<Map<String, Object>> batchRows = apiClient.callApi(latestRequest, apiKey);

        // asOf strings are compared as parsed Instants rather than as text, so a value
        // Instant.parse rejects throws and fails the namespace.
        return batchRows.stream()
                .map(map -> (String) map.get("asOf"))
                .filter(Objects::nonNull)
                .max(Comparator.comparing(Instant::parse))
                .orElse(null);
    }

    /**
     * Returns all batch runs sharing exactly the given asOf; each row's batch map is filtered
     * against the allowed ids by the caller.
     */
    public List<Map<String, Object>> getBatchIdsAndBatchRunIds(String namespace, String asOf, String apiKey) {
        EnhancedLatestRequest latestRequest = apiClient.getLatestRequest(namespace, "BatchRun")
                .customParam("asOf", asOf)
                .fields(List.of("id", "asOf", "batch"))
                .readTimeout(GlobalConstants.N6_DEFAULT_TIMEOUT);

        return apiClient.callApi(latestRequest, apiKey);
    }


    // Fetches price data for the given identifiers, batch runs, batches and fields
    // (time series when asOf is set, latest otherwise)
    public List<Map<String, Object>> enrichPrices(String namespace, String entity, String idType, List<String> ids,
                                                  List<String> batchRunIds, List<String> batches, List<String> fields,
                                                  String asOf, String apiKey) {
        // The test is on the raw request string, so an asOf that failed to parse in doHandle still
        // selects the time-series path.
        boolean needTimeseries = Strings.isNotBlank(asOf);
        // Stays an empty immutable list when the call fails with anything other than an invalid
        // key, so the namespace contributes no rows.
        List<Map<String, Object>> result = Collections.emptyList();

        try {
            if (needTimeseries) {
                EnhancedTimeSeriesRequest timeseriesRequest = apiClient.getTimeSeriesRequest(namespace, entity)
                        .customParam(idType, ids)
                        .customParam("batch", batches)
                        .customParam("batchRun", batchRunIds)
                        .fields(fields)
                        .readTimeout(GlobalConstants.N6_FIXED_INCOME_TIMEOUT);
                result = apiClient.callApi(timeseriesRequest, apiKey);

            } else {
                // Only the latest request asks for inline entities; the time-series request uses
                // just the plain field list.
                List<String> inlineFields = GlobalConstants.getInlineFields(namespace, entity);
                EnhancedLatestRequest latestRequest = apiClient.getLatestRequest(namespace, entity)
                        .customParam(idType, ids)
                        .customParam("batch", batches)
                        .customParam("batchRun", batchRunIds)
                        .fields(fields)
                        .inlineEntities(inlineFields)
                        .readTimeout(GlobalConstants.N6_FIXED_INCOME_TIMEOUT);

                result = apiClient.callApi(latestRequest, apiKey);
            }
        } catch (InvalidApiKeyException e) {
            // An invalid key is rethrown so it is not turned into an empty result like other
            // failures.
            throw e;
        } catch (Exception e) {
            // Other failures are logged and swallowed, so the caller sees an empty list.
            logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "Error enriching prices in IHSMFI formulae for namespace: " + namespace, e, null);
        }

        return result;
    }

    /**
     * Builds the row for one identifier: the id first, then one value per requested field in
     * header order, and stores it in result under that id.
     */
    public void processResponse(String namespace, String id, Map<String, Object> price, List<String> requestedFields,
                                Map<String, List<Object>> result, RequestContext requestContext) {

        List<Object> requestedDataForIdentifier = new ArrayList<>();
        requestedDataForIdentifier.add(id);

        for (String field : requestedFields) {
            // The pseudo-field namespace is answered with the namespace name instead of being read
            // from the price map.
            if (field.equals("namespace")) {
                requestedDataForIdentifier.add(namespace);
            } else {
                String[] entityFieldExtraQuery = mapFieldAsEntityFieldExtraQuery(field, namespace);
                String fieldName = entityFieldExtraQuery[1];
                String extraQuery = entityFieldExtraQuery[2];

                // Case-insensitive field name lookup
                Map<String, String> fieldCaseMapper = new HashMap<>();
                // Maps each lowercased price key to its actual spelling; if two keys differ only
                // in case, the last one iterated wins.
                price.keySet().forEach(o1 -> fieldCaseMapper.put(o1.toLowerCase(), o1));
                // An unmatched name is kept unchanged and passed to the extractor as is.
                fieldName = fieldCaseMapper.getOrDefault(fieldName.toLowerCase(), fieldName);

                FieldExtractor fieldExtractor = new FieldExtractor(price, requestContext);
                Object fieldValue = fieldExtractor.getFieldAndExtraQueryFromNestedMap(fieldName, extraQuery,
                        null, false, false);

                requestedDataForIdentifier.add(fieldValue);
            }
            // The put runs inside the loop, so with no requested fields no entry is stored and
            // doHandle emits the identifier alone.
            result.put(id, requestedDataForIdentifier);
        }
    }

    // Converts a local date range in the given time zone to UTC timestamp strings
    public String[] localDateAsUtcFromAndTo(String tzName, LocalDate fromDate, LocalDate toDate) {
        // An unknown zone name makes ZoneId.of throw.
        ZoneId zoneId = ZoneId.of(tzName);
        ZonedDateTime fromDateTime = fromDate.atStartOfDay(zoneId)
                .withZoneSameInstant(ZoneId.of("UTC"));
        // The end bound is the last whole second of toDate in local time. At UTC-5 it becomes
        // 04:59:59Z the next day, while the start bound becomes 05:00:00Z on fromDate.
        ZonedDateTime toDateTime = toDate.atTime(23, 59, 59)
                .atZone(zoneId)
                .withZoneSameInstant(ZoneId.of("UTC"));
        // Seconds precision with a literal Z, since both values are already shifted to UTC.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

        String fromDateString = fromDateTime.format(formatter);
        String toDateString = toDateTime.format(formatter);

        return new String[]{fromDateString, toDateString};
    }
}
