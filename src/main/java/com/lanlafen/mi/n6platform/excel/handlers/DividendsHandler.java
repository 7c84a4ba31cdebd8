/*
 * Answers a dividends spreadsheet formula by turning a request for stocks or for one index into a
 * table of dividend rows. doHandle normalizes the request, classifies the identifiers and maps
 * each requested field to an entity. fetchDataFromApi then calls the service in a fixed order:
 * listings first (through index constituents and Stock rows when needed), then Dividend rows for
 * those listing marks, then Dips rows only when an index mark was stored in the request context,
 * then Yield rows. filterAndSortAllData joins these row lists onto the dividend rows, filters,
 * deduplicates, sorts and limits them, converts date strings to spreadsheet serial numbers and
 * projects the user's columns. Known input problems become a single-cell message row, and every
 * response carries the matrix, a dt value and the dividends cursors.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.DividendsRequestIdentifierType;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.EmptyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidParamsException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ListingMarkNotFoundException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.model.transformation.DividendsFieldMapper;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.n6restclient.ExcelLookupUser;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedTimeSeriesRequest;
import com.lanlafen.mi.n6platform.excel.requests.incoming.DividendsRequest;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class DividendsHandler extends HandlerBase {

    private final LogManager logManager;

    private final N6RetrievalRestClient n6RetrievalRestClient;

    /**
     * Names compared case-insensitively with the user's requested field names; a matching value
     * that is a String is passed through tryDatetimeToExcelDate before output.
     */
    private final List<String> dateTimeFields = List.of("agmAnnouncementDate", "agmDate", "announcementDate",
            "endDateScripElectionPeriod", "endDateScripReferenceSharePrice", "exDate", "exDateAnnouncementDate",
            "financialYearBegin", "financialYearEnd", "lastUpdated", "maxPermissionDate", "payDate", "recordDate",
            "startDateScripElectionPeriod", "startDateScripReferenceSharePrice");

    /**
     * Always added to the Dividend request because later steps read these keys: id joins Dips
     * rows, listingMark joins Yield and Listing rows, lastUpdated and dividendId drive the as-of
     * deduplication and the default sort, and dividendTypeCode drives the type filter.
     */
    private final List<String> mandatoryDividendFields = List.of("id", "lastUpdated", "financialYearEnd",
            "dividendForm", "dividendTypeCode", "dividendId", "listingMark");


    /**
     * Keys stripped from the index row before it is copied onto every constituent, so they never
     * show up as index. columns.
     */
    private static final Set<String> INDEX_INTERNAL_FIELDS = Set.of(
            "constituentCount",
            "divisor",
            "position",
            "refreshId",
            "uploadTimestamp",
            "value"
    );

    /**
     * The only constituent key kept before the index data is copied in; it is the join key to
     * Listing rows.
     */
    private static final Set<String> INDEX_CONSTITUENT_CORRELATION_FIELDS = Set.of(
            "listingMark"
    );

    @Inject
    public DividendsHandler(LogManager logManager, RedisCacheManger redisCacheManger, ApiClient apiClient) {
        super(redisCacheManger, apiClient);
        this.logManager = logManager;
        this.n6RetrievalRestClient = ExcelLookupUser.getN6RetrievalRestClient();
    }

    /**
     * Returns a response map whose matrix is either data or one message row: limit exceeded, mixed
     * identifiers, instrument not found, invalid input or the empty placeholder. The request
     * object is normalized in place before any call is made.
     */
    @Override
    protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) {

        List<List<Object>> matrix = new ArrayList<>();

        // Cursors are read before the try block so that every return path, the limit and input
        // errors included, reports them.
        Map<String, Long> cursors = getStringLongMap(GetLastCursorHandler.getLastCursorFromRedis(List.of("dividends"), redisCacheManger));

        try {
            DividendsRequest dividendsRequest = (DividendsRequest) requestBody;
            // A single identifier cell may hold a comma-joined list, so "A@X,B@Y" becomes two
            // identifiers; the split runs before the size check so each listed stock counts toward
            // the limit.
            if (dividendsRequest.getIdentifiers().size() == 1) {
                dividendsRequest.setIdentifiers(List.of(dividendsRequest.getIdentifiers().getFirst().split(",")));
            }
            // The context is filled before validation so the error log in the outer catch carries
            // the formula, identifiers and namespace.
            requestContext.setRequestType(ExcelAddinFormulae.IHSMDIVIDENDS.getVal());
            requestContext.setIdentifiers(dividendsRequest.getIdentifiers());
            requestContext.setNamespace("dividends");

            // Over the limit the response is one message row and no API call is made.
            if (dividendsRequest.getIdentifiers().size() > GlobalConstants.MAX_DIVIDENDS_STOCK_LIMIT) {
                List<Object> errorRow = new ArrayList<>();
                errorRow.add("> LIMIT EXCEEDED: More than " + GlobalConstants.MAX_DIVIDENDS_STOCK_LIMIT + " stocks <");
                matrix.add(errorRow);
                return populateResponseMap(matrix, cursors);
            }

            // Because of this default, fetchDividendData always sends a date range on its
            // latest-data path when reached from this method.
            if (StringUtils.isBlank(dividendsRequest.getDateType())) {
                dividendsRequest.setDateType("exDate");
            }

            // Upper-cased here because it is sent as-is as the dividendForm parameter.
            if (StringUtils.isNotBlank(dividendsRequest.getDividendForm())) {
                dividendsRequest.setDividendForm(dividendsRequest.getDividendForm().toUpperCase());
            }

            DividendsRequestIdentifierType requestIdentifierType;
            try {
                // Here InvalidInputException only comes from mixing stock and non-stock
                // identifiers, which is why the message names that case.
                requestIdentifierType = identifyIdentifierType(dividendsRequest);
            } catch (InvalidInputException e) {
                List<Object> errorRow = new ArrayList<>();
                errorRow.add("> Only one index is allowed <");
                matrix.add(errorRow);
                return populateResponseMap(matrix, cursors);
            }

            // Field mapping runs after the identifier checks, so a rejected request never reaches
            // field validation.
            List<DividendsFieldMapper> dividendsFieldMappers = cleanUpFields(dividendsRequest);

            try {
                // These checked cases replace the matrix with one message cell; EmptyException,
                // thrown when no dividend rows exist or survive the filters, shows the empty
                // placeholder. Any other exception falls through to the outer catch.
                matrix = fetchDataFromApi(dividendsRequest, requestIdentifierType, dividendsFieldMappers, requestContext);
            } catch (ListingMarkNotFoundException ex) {
                List<Object> errorRow = new ArrayList<>();
                errorRow.add("> Instrument Not Found <");
                matrix.add(errorRow);
            } catch (EmptyException ex) {
                List<Object> errorRow = new ArrayList<>();
                errorRow.add(GlobalConstants.EMPTY_PLACEHOLDER);
                matrix.add(errorRow);
            } catch (InvalidParamsException | InvalidInputException ex) {
                List<Object> errorRow = new ArrayList<>();
                errorRow.add("> Invalid Input <");
                matrix.add(errorRow);
            }
        } catch (Exception e) {
            // Anything not turned into a message row is logged with the context and rethrown
            // wrapped, so the caller gets no matrix.
            logManager.logApplicationError(ExcelAddinFormulae.IHSMDIVIDENDS, "Dividends request failed!", e,
                    requestContext.toLogInfo());
            throw new ExcelBaseException("Dividends request failed! " + e.getMessage(), e);
        }

        return populateResponseMap(matrix, cursors);
    }


    /**
     * Classifies by the "@" character: a lone identifier containing "@" is a stock and one without
     * is an index. With several identifiers all must contain "@", so ["ABC@X","IDX"] is logged and
     * rejected with InvalidInputException, which doHandle turns into a message row; several
     * indexes are never accepted.
     */
    private DividendsRequestIdentifierType identifyIdentifierType(DividendsRequest dividendsRequest) {
        DividendsRequestIdentifierType requestIdentifierType;
        List<String> identifiers = dividendsRequest.getIdentifiers();
        if (identifiers.size() == 1) {
            if (identifiers.getFirst().contains("@")) {
                requestIdentifierType = DividendsRequestIdentifierType.STOCK;
            } else {
                requestIdentifierType = DividendsRequestIdentifierType.INDEX;
            }
        } else {
            long countOfIdentifiersWithSymbol = identifiers.stream().filter(i -> i.contains("@")).count();
            if (countOfIdentifiersWithSymbol != identifiers.size()) {
                String errorMsg = "Only one Index is allowed";
                logManager.logApplicationError(ExcelAddinFormulae.IHSMDIVIDENDS, errorMsg, new InvalidInputException(errorMsg), null);
                throw new InvalidInputException(errorMsg);
            }
            requestIdentifierType = DividendsRequestIdentifierType.STOCK;
        }
        return requestIdentifierType;
    }

    /**
     * Builds one mapper per requested field in request order. A single cell is split on commas and
     * blank entries are dropped before trimming, so " , payDate" yields only "payDate".
     */
    private List<DividendsFieldMapper> cleanUpFields(DividendsRequest dividendsRequest) {

        List<String> userFields = dividendsRequest.getFields();
        if (userFields.size() == 1) {
            userFields = Arrays.stream(userFields.getFirst().split(",")).toList();
        }
        userFields = userFields.stream().filter(StringUtils::isNotBlank).map(String::trim).toList();

        List<DividendsFieldMapper> dividendsFieldMappers =
                userFields.stream().map(f -> {
                    DividendsFieldMapper dividendsFieldMapper = new DividendsFieldMapper();
                    dividendsFieldMapper.setUserField(f);
                    return identifyEntitiesOfFields(dividendsFieldMapper);
                }).toList();

        // Grouping keeps the same mapper objects, so setting the API field on a group member also
        // updates the returned list.
        Map<String, List<DividendsFieldMapper>> groupedByEntity = dividendsFieldMappers.stream()
                .collect(Collectors.groupingBy(DividendsFieldMapper::getDividendsEntityName));

        groupedByEntity.forEach((entity, mapperList) -> {
            // Results are read by position, so validateFieldsAndMakeCaseSensitive must return one
            // entry per input field in the same order.
            List<String> fieldList = validateFieldsAndMakeCaseSensitive(
                    "dividends", entity,
                    mapperList.stream().map(DividendsFieldMapper::getApiField).toList()
            );
            for (int i = 0; i < mapperList.size(); i++) {
                // A null result becomes an empty API field; otherwise only the last
                // space-separated token is kept, so "a b" gives "b".
                String[] arr = Objects.nonNull(fieldList.get(i)) ? fieldList.get(i).split(" ") : new String[]{""};
                mapperList.get(i).setApiField(arr[arr.length - 1]);
            }
        });
        return dividendsFieldMappers;
    }

    /**
     * Lowercases the whole user field, then strips a known entity prefix; no prefix starts
     * another, so the arbitrary HashMap order cannot change which one matches. "dips.X" becomes
     * API field "x" under Dips, and "PayDate" with no prefix becomes "paydate" under Dividend.
     */
    private DividendsFieldMapper identifyEntitiesOfFields(DividendsFieldMapper dividendsFieldMapper) {
        String userField = dividendsFieldMapper.getUserField().toLowerCase();
        // Mapping of prefixes to their corresponding entities
        Map<String, String> prefixToEntity = new HashMap<>() {{
            put("stock.", "Listing");
            put("listing.", "Listing");
            put("index.", "Index");
            put("dips.", "Dips");
            put("yield.", "Yield");
            put("dividend.", "Dividend");
        }};
        prefixToEntity.keySet().stream()
                .filter(userField::startsWith)
                .findFirst()
                .ifPresentOrElse(prefix -> {
                    // "stock." maps to the Listing entity, so the capital "Stock." marker is what
                    // getUserRequestedStockFields later uses to tell stock fields from plain
                    // listing fields; "Stock.Price" becomes "Stock.price".
                    String fieldName = "stock.".equals(prefix)
                            ? "Stock." + userField.substring(prefix.length())
                            : userField.substring(prefix.length());
                    dividendsFieldMapper.setApiField(fieldName);
                    dividendsFieldMapper.setDividendsEntityName(prefixToEntity.get(prefix));
                }, () -> {
                    dividendsFieldMapper.setApiField(userField);
                    dividendsFieldMapper.setDividendsEntityName("Dividend");
                });
        return dividendsFieldMapper;
    }


    /**
     * Order matters: listing marks from the first call scope the Dividend and Yield calls,
     * dividend ids scope the Dips call, and the index mark that fetchListingData stores decides
     * whether Dips is called at all.
     */
    public List<List<Object>> fetchDataFromApi(DividendsRequest dividendsRequest, DividendsRequestIdentifierType requestIdentifierType, List<DividendsFieldMapper> dividendsFieldMappers, RequestContext requestContext)
            throws Exception {

        List<Map<String, Object>> listingData = fetchListingData(dividendsRequest, requestIdentifierType, dividendsFieldMappers, requestContext);

        // Marks are turned into strings for the listingMark filter parameter of the Dividend and
        // Yield calls.
        List<String> listingMarks = listingData.stream().map(r -> String.valueOf(r.get("listingMark"))).toList();

        List<Map<String, Object>> dividendData = fetchDividendData(dividendsRequest, listingMarks, dividendsFieldMappers, requestContext);

        List<String> dividendIds = (List) dividendData.stream().map(r -> r.get("id")).toList();

        List<Map<String, Object>> dipsData = new ArrayList<>();
        // Only the index path of fetchListingData stores indexMark, so stock-only requests never
        // fetch Dips rows.
        if (Objects.nonNull(requestContext.getRequestDataMap().get("indexMark"))) {
            dipsData = fetchDipsData(dividendsRequest, dividendIds, dividendsFieldMappers, requestContext);
        }

        List<Map<String, Object>> yieldData = fetchYieldData(dividendsRequest, listingMarks, dividendsFieldMappers, requestContext);

        return filterAndSortAllData(dividendsRequest, dividendsFieldMappers, listingData, dividendData, dipsData, yieldData, requestContext);
    }

    /**
     * Returns one row per listing. For stocks it filters Listing by mnemonic and merges Stock
     * fields. For an index it looks up the index row and turns its constituents into rows holding
     * the listing mark plus index.-prefixed index fields; only when Listing or Stock fields are
     * requested does it enrich them from Listing and Stock.
     */
    public List<Map<String, Object>> fetchListingData(DividendsRequest dividendsRequest,
                                                      DividendsRequestIdentifierType requestIdentifierType,
                                                      List<DividendsFieldMapper> dividendsFieldMappers,
                                                      RequestContext requestContext) throws Exception {

        List<Map<String, Object>> listingRows = new ArrayList<>();
        if (requestIdentifierType == DividendsRequestIdentifierType.STOCK) {
            EnhancedLatestRequest latestRequest = apiClient.getLatestRequest("dividends", "Listing")
                    .customParam("mnemonic", dividendsRequest.getIdentifiers())
                    .fields(getUserRequestedListingFields(dividendsFieldMappers))
                    .limit(GlobalConstants.MAX_DIVIDENDS_STOCK_LIMIT);
            listingRows = apiClient.callApi(latestRequest, requestContext.getAuthApikey());
            // peek runs because toList consumes the stream; each row's listingMark is replaced by
            // its string form inside the returned maps.
            listingRows = listingRows.stream().peek(l -> l.put("listingMark", String.valueOf(l.get("listingMark")))).toList();
            // Throws InvalidInputException when the mnemonic lookup returned nothing, which
            // doHandle reports as invalid input.
            listingRows = fetchAndMergeStockData(listingRows, dividendsFieldMappers, requestContext);
        } else {
            EnhancedLatestRequest latestIndexRequest = apiClient.getLatestRequest("dividends", "Index")
                    .customParam("header.mnemonic", List.of(dividendsRequest.getIdentifiers().getFirst()))
                    .limit(1);

            // The index lookup uses the retrieval client's key, not the caller's.
            List<Map<String, Object>> indexRows = apiClient.callApi(latestIndexRequest, n6RetrievalRestClient.getApiKey());

            // A missing index or a row without indexMark is reported as invalid input rather than
            // as not found.
            if (indexRows.isEmpty() || !indexRows.getFirst().containsKey("indexMark")) {
                throw new InvalidInputException("Index not found");
            }

            Map<String, Object> indexData = indexRows.getFirst();

            String indexMark = String.valueOf(indexData.get("indexMark"));
            // Stored so that fetchDataFromApi calls fetchDipsData and fetchDipsData can filter by
            // it.
            requestContext.addToRequestDataMap("indexMark", indexMark);

            // Removed from the index row first so that copying the index row onto each constituent
            // does not copy the constituent list as well.
            List<Map<String, Object>> enhancedConstituents = (List<Map<String, Object>>) indexData.remove("constituents");

            // Remove extra index data fields
            indexData.keySet().removeAll(INDEX_INTERNAL_FIELDS);

            // Remove extra fields from constituents except listingMark
            enhancedConstituents.forEach(c ->
                    c.keySet().retainAll(INDEX_CONSTITUENT_CORRELATION_FIELDS)
            );

            // Add index data to each of the enhanced constituent
            enhancedConstituents.forEach(c -> c.putAll(indexData));

            // Replace the nested listingMark with its id
            enhancedConstituents.forEach(q -> q.put("listingMark", ((Map<String, Object>) q.get("listingMark")).get("id")));
            // After this a constituent looks like {listingMark: 7, index.<field>: ...};
            // listingMark is excluded from prefixing so it stays the join key.
            prefixKeys(enhancedConstituents, "index.", List.of("listingMark"));

            // When no Listing or Stock field is requested, the constituents themselves are the
            // listing rows, so the later calls still get their listing marks.
            listingRows = enhancedConstituents;
            // The combined Listing and Stock list is tested, because stock fields also need the
            // Listing call to learn each listing's stock id.
            if (!getUserRequestedListingAndStockFields(dividendsFieldMappers).isEmpty()) {
                // The limit equals the number of marks so every constituent can come back in one
                // call.
                List<String> listingMarks = (List) enhancedConstituents.stream().map(c -> c.get("listingMark")).toList();
                EnhancedLatestRequest latestListingRequest = apiClient.getLatestRequest("dividends", "Listing")
                        .customParam("listingMark", listingMarks)
                        .fields(getUserRequestedListingFields(dividendsFieldMappers))
                        .limit(listingMarks.size());
                listingRows = apiClient.callApi(latestListingRequest, requestContext.getAuthApikey());
                listingRows = fetchAndMergeStockData(listingRows, dividendsFieldMappers, requestContext);
                // Merge constituent data with data from Listing with respect to listingMark
                listingRows = mergeDataBasedOnListingMark(enhancedConstituents, listingRows, "listingMark");
            }
        }
        return listingRows;
    }

    /**
     * Requires at least one listing row and otherwise throws InvalidInputException. When Stock
     * fields were requested it reads each listing's nested stock id, fetches Stock rows in
     * batches, prefixes their keys with stock. and merges them into the listings; with no Stock
     * fields the rows come back unchanged.
     */
    public List<Map<String, Object>> fetchAndMergeStockData(List<Map<String, Object>> listingRows, List<DividendsFieldMapper> dividendsFieldMappers, RequestContext requestContext) {
        if (Objects.isNull(listingRows) || listingRows.isEmpty()) {
            throw new InvalidInputException("No listing data found");
        }
        List<String> fields = getUserRequestedStockFields(dividendsFieldMappers);
        List<Map<String, Object>> stockRows = new ArrayList<>();
        if (!fields.isEmpty()) {
            // Each listing row must hold a stock map with an id, which is why
            // getUserRequestedListingAndStockFields adds stock to the Listing request.
            List<String> stockIds = listingRows.stream().map(r -> ((Map<String, Object>) r.get("stock")))
                    .map(m -> m.get("id"))
                    .map(Object::toString)
                    .toList();

            // Batches of at most 2800 ids per call, so 6000 ids give calls of 2800, 2800 and 400.
            for (List<String> ids : chunkList(stockIds, 2800)) {
                EnhancedLatestRequest latestRequest = apiClient.getLatestRequest("dividends", "Stock")
                        .ids(ids)
                        .fields(fields)
                        .limit(ids.size());

                stockRows.addAll(apiClient.callApi(latestRequest, requestContext.getAuthApikey()));
            }
            // After prefixing, each stock id sits under "stock.id", the key
            // mergeListingAndStockData builds from its last two arguments.
            prefixKeys(stockRows, "stock.", null);
            listingRows = mergeListingAndStockData(listingRows, stockRows, "stock", "id");
        }
        return listingRows;
    }

    /**
     * Splits the list into consecutive copies of at most chunkSize elements; an empty input gives
     * no chunks, and a size of zero or less is rejected before the loop.
     */
    public List<List<String>> chunkList(List<String> dataList, int chunkSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be > 0");
        }
        List<List<String>> chunks = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i += chunkSize) {
            int end = Math.min(i + chunkSize, dataList.size());
            chunks.add(new ArrayList<>(dataList.subList(i, end)));
        }
        return chunks;
    }

    /**
     * Replaces every map in the list with a new insertion-ordered copy whose keys carry the
     * prefix, except keys in excludeKeys; a null excludeKeys prefixes every key. The list must
     * support set, and anyone holding the old maps does not see the new keys.
     */
    public void prefixKeys(List<Map<String, Object>> dataList, String prefix, List<String> excludeKeys) {
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> original = dataList.get(i);
            Map<String, Object> prefixed = new LinkedHashMap<>(original.size());
            for (Map.Entry<String, Object> e : original.entrySet()) {
                String key = e.getKey();
                String newKey = Objects.nonNull(excludeKeys) && excludeKeys.contains(key) ? key : (prefix + key);
                prefixed.put(newKey, e.getValue());
            }
            // replace in place
            dataList.set(i, prefixed);
        }
    }

    /**
     * Requests the user's Dividend fields plus the mandatory ones and the date-type field,
     * deduplicated in first-seen order. With an as-of date it asks the time series for the last
     * version of each dividend up to that date; otherwise it asks for latest data filtered by
     * listing marks, an optional form and a date range.
     */
    public List<Map<String, Object>> fetchDividendData(DividendsRequest dividendsRequest,
                                                       List<String> listingMarks,
                                                       List<DividendsFieldMapper> dividendsFieldMappers,
                                                       RequestContext requestContext) {

        Set<String> fieldsToGet = dividendsFieldMappers.stream()
                .filter(m -> "Dividend".equalsIgnoreCase(m.getDividendsEntityName()))
                .map(DividendsFieldMapper::getApiField)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        fieldsToGet.addAll(mandatoryDividendFields);

        // The date-type field is fetched as well, since the range filter is applied to it.
        if (Strings.isNotBlank(dividendsRequest.getDateType())) {
            fieldsToGet.add(dividendsRequest.getDateType());
        }

        List<Map<String, Object>> dividendRows;
        // NULL_DATE_STRING counts as no as-of date, the same as a blank value.
        if (StringUtils.isNotBlank(dividendsRequest.getAsOf())
                && !GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getAsOf())) {

            EnhancedTimeSeriesRequest timeSeriesRequest = apiClient.getTimeSeriesRequest("dividends", "Dividend")
                    .fields(fieldsToGet.stream().toList())
                    .descending(true)
                    .groupById("last")
                    .customParam("listingMark", listingMarks)
                    .customParam("dividendForm", dividendsRequest.getDividendForm())
                    .customParam("to", List.of(dividendsRequest.getAsOf()))
                    .limit(2000)
                    .readTimeout(15000);

            dividendRows = apiClient.callApi(timeSeriesRequest, requestContext.getAuthApikey());
        } else {
            EnhancedLatestRequest latestRequest = apiClient.getLatestRequest("dividends", "Dividend")
                    .fields(fieldsToGet.stream().toList())
                    .customParam("listingMark", listingMarks)
                    .limit(GlobalConstants.DIVIDEND_MAX_ROWS)
                    .readTimeout(7000);
            if (StringUtils.isNotBlank(dividendsRequest.getDividendForm())) {
                latestRequest.customParam("dividendForm", dividendsRequest.getDividendForm());
            }
            if (StringUtils.isNotBlank(dividendsRequest.getDateType())) {
                // rangeField names the date column. A start or end equal to NULL_DATE_STRING is
                // replaced by today minus or plus one year, formatted yyyy-MM-dd with a trailing
                // Z, giving a two-year window centred on today.
                latestRequest = latestRequest.customParam("rangeField", List.of(dividendsRequest.getDateType()))
                        .customParam("from", GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getStart()) ? List.of(LocalDate.now().minusYears(1L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "Z") : List.of(dividendsRequest.getStart()))
                        .customParam("to", GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getEnd()) ? List.of(LocalDate.now().plusYears(1L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "Z") : List.of(dividendsRequest.getEnd()));
            }
            dividendRows = apiClient.callApi(latestRequest, requestContext.getAuthApikey());
        }
        return dividendRows;
    }

    /**
     * Fetches Dips rows only when Dips fields were requested, scoped to the dividend ids and the
     * index mark stored in the request context; otherwise it returns an empty list, which
     * filterAndSortAllData treats as nothing to merge.
     */
    public List<Map<String, Object>> fetchDipsData(DividendsRequest dividendsRequest,
                                                   List<String> dividendIds,
                                                   List<DividendsFieldMapper> dividendsFieldMappers,
                                                   RequestContext requestContext) {

        List<String> fields = getUserRequestedDipsFields(dividendsFieldMappers);
        List<Map<String, Object>> dipsRows = new ArrayList<>();
        if (!fields.isEmpty()) {
            if (StringUtils.isNotBlank(dividendsRequest.getAsOf()) && !GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getAsOf())) {
                // The whole as-of day is included: the last character of asOf is dropped and
                // T23:59:59.999Z appended, so yyyy-MM-ddZ becomes yyyy-MM-ddT23:59:59.999Z; asOf
                // must therefore end in exactly one suffix character.
                EnhancedTimeSeriesRequest timeSeriesRequest = apiClient.getTimeSeriesRequest("dividends", "Dips")
                        .fields(fields)
                        .groupById("last")
                        .customParam("dividend", dividendIds)
                        .customParam("indexMark", List.of((String) requestContext.getRequestDataMap().get("indexMark")))
                        .customParam("to", List.of(dividendsRequest.getAsOf().substring(0, dividendsRequest.getAsOf().length() - 1) + "T23:59:59.999Z"))
                        .limit(GlobalConstants.DIVIDEND_MAX_ROWS)
                        .readTimeout(7000);
                dipsRows = apiClient.callApi(timeSeriesRequest, requestContext.getAuthApikey());
            } else {
                EnhancedLatestRequest latestRequest = apiClient.getLatestRequest("dividends", "Dips")
                        .customParam("indexMark", List.of((String) requestContext.getRequestDataMap().get("indexMark")))
                        .customParam("dividend", dividendIds)
                        .fields(fields)
                        .limit(GlobalConstants.DIVIDEND_MAX_ROWS)
                        .readTimeout(7000);
                dipsRows = apiClient.callApi(latestRequest, requestContext.getAuthApikey());
            }
        }
        return dipsRows;
    }

    /**
     * Same pattern as fetchDipsData for Yield rows, scoped by listing marks; with no Yield fields
     * it returns an empty list.
     */
    public List<Map<String, Object>> fetchYieldData(DividendsRequest dividendsRequest,
                                                    List<String> listingMarks,
                                                    List<DividendsFieldMapper> dividendsFieldMappers,
                                                    RequestContext requestContext) {

        List<String> fields = getUserRequestedYieldFields(dividendsFieldMappers);
        List<Map<String, Object>> yieldRows = new ArrayList<>();
        if (!fields.isEmpty()) {
            if (StringUtils.isNotBlank(dividendsRequest.getAsOf()) && !GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getAsOf())) {
                // Same end-of-day conversion of asOf as in fetchDipsData.
                EnhancedTimeSeriesRequest timeSeriesRequest = apiClient.getTimeSeriesRequest("dividends", "Yield")
                        .fields(fields)
                        .customParam("to", List.of(dividendsRequest.getAsOf().substring(0, dividendsRequest.getAsOf().length() - 1) + "T23:59:59.999Z"))
                        .customParam("listingMark", listingMarks)
                        .groupById("last")
                        .limit(GlobalConstants.DIVIDEND_MAX_ROWS)
                        .readTimeout(7000);
                yieldRows = apiClient.callApi(timeSeriesRequest, requestContext.getAuthApikey());
            } else {
                EnhancedLatestRequest latestRequest = apiClient.getLatestRequest("dividends", "Yield")
                        .fields(fields)
                        .customParam("listingMark", listingMarks)
                        .limit(GlobalConstants.DIVIDEND_MAX_ROWS)
                        .readTimeout(7000);
                yieldRows = apiClient.callApi(latestRequest, requestContext.getAuthApikey());
            }
        }
        return yieldRows;
    }

    /**
     * Joins every row list onto the dividend rows, then filters, sorts and limits them and
     * reshapes them into a header row plus data rows. Throws EmptyException when there are no
     * dividend rows at the start or none left after the type filter.
     */
    public List<List<Object>> filterAndSortAllData(DividendsRequest dividendsRequest,
                                                   List<DividendsFieldMapper> dividendsFieldMappers,
                                                   List<Map<String, Object>> listingData,
                                                   List<Map<String, Object>> dividendData,
                                                   List<Map<String, Object>> dipsData,
                                                   List<Map<String, Object>> yieldData,
                                                   RequestContext requestContext) {

        // Validate initial dividend data
        if (Objects.isNull(dividendData) || dividendData.isEmpty()) {
            throw new EmptyException("No dividend data found");
        }

        // Merge dips data if available
        if (!dipsData.isEmpty()) {
            // Dips rows carry the dividend as a nested map; after this step and the dips. prefix
            // the join key is "dips.dividend.id", matched against each dividend's "id".
            pullOutNestedIdField(dipsData, "dividend");
            List<Map<String, Object>> prefixedDipsData = addPrefix(dipsData, "dips."); // prefix: dips.
            dividendData = mergeDataFrames(dividendData, prefixedDipsData, "id", "dips.dividend.id");
            // Clean merged keys
            for (Map<String, Object> row : dividendData) {
                row.remove("dips.dividend.id");
                // Nulls, including those mergeDataFrames adds for unmatched rows, become empty
                // strings so they print as blank cells.
                row.replaceAll((key1, value) -> value == null ? "" : value);
            }
        }

        // Merge yield data if available
        pullOutNestedIdField(dividendData, "listingMark");

        if (!yieldData.isEmpty()) {

            for (Map<String, Object> row : yieldData) {
                if (row.containsKey("listingMark")) {
                    // Converted to String before the equals-based join against listingMark.id.
                    row.put("listingMark", String.valueOf(row.get("listingMark")));
                }
            }

            // Remove rows with annualizeDividendMethodologyId == 88
            if (yieldData.stream().anyMatch(row -> row.containsKey("annualizeDividendMethodologyId"))) {
                // A row is removed only when the value is present and equals the Integer 88; rows
                // without the key stay.
                yieldData.removeIf(row ->
                        Objects.nonNull(row.get("annualizeDividendMethodologyId")) &&
                                row.get("annualizeDividendMethodologyId").equals(88)
                );
            }

            // Remove rows with timeframeId == 2
            if (yieldData.stream().anyMatch(row -> row.containsKey("timeframeId"))) {
                yieldData.removeIf(row ->
                        Objects.nonNull(row.get("timeframeId")) &&
                                row.get("timeframeId").equals(2)
                );
            }

            List<Map<String, Object>> prefixedYieldDf = addPrefix(yieldData, "yield."); // Prefix columns
            // Each dividend row takes the first remaining Yield row with the same listing mark;
            // later matches are ignored.
            dividendData = mergeDataFrames(dividendData, prefixedYieldDf, "listingMark.id", "yield.listingMark");
            for (Map<String, Object> row : dividendData) {
                row.remove("yield.listingMark");
                row.replaceAll((key1, value) -> value == null ? "" : value);
            }
        }

        // Filter and sort dividendsDF by lastUpdated
        if (StringUtils.isNotBlank(dividendsRequest.getAsOf()) && !GlobalConstants.NULL_DATE_STRING.equals(dividendsRequest.getAsOf())) {

            // Sort by lastUpdated column
            dividendData.sort(Comparator.comparing(row -> (String) row.get("lastUpdated")));

            // Remove duplicates based on dividendId
            Map<Object, Map<String, Object>> uniqueDividendsMap = new LinkedHashMap<>();

            // After the ascending lastUpdated sort, which compares strings, later rows overwrite
            // earlier ones, so each dividendId keeps its most recently updated row at the position
            // where that id first appeared: A(t1), B(t2), A(t3) gives A(t3), B(t2).
            for (Map<String, Object> row : dividendData) {
                Object dividendId = row.get("dividendId");
                uniqueDividendsMap.put(dividendId, row); // Overwrites (keep latest) and maintains order
            }

            // Replace dividendData with deduplicated data while maintaining order
            dividendData = new ArrayList<>(uniqueDividendsMap.values());
        }

        // Filter by dividendTypeCode if specified
        if (Strings.isNotBlank(dividendsRequest.getDividendTypeCodes())) {
            // Codes are split on commas without trimming, so "A, B" asks for " B".
            List<String> dividendTypeCodes = Arrays.stream(dividendsRequest.getDividendTypeCodes().split(","))
                    .toList();
            if (!dividendTypeCodes.isEmpty()) {
                // Without any "*", a row is kept only when its code is exactly one of the listed
                // codes.
                boolean wildcardPresent = dividendTypeCodes.stream().anyMatch(code -> code.contains("*"));
                if (!wildcardPresent) {
                    // No wildcard -> direct list filtering
                    dividendData = dividendData.stream()
                            .filter(row -> dividendTypeCodes.contains(row.get("dividendTypeCode")))
                            .toList();
                } else {
                    // Wildcard present -> manual iteration
                    List<Map<String, Object>> filteredDividendData = new ArrayList<>();
                    for (Map<String, Object> row : dividendData) {
                        String dividendTypeCode = (String) row.get("dividendTypeCode");
                        boolean matches = false;
                        for (String dividendTypeRequested : dividendTypeCodes) {
                            if (dividendTypeRequested.contains("*")) {
                                // Only "*" is translated, to ".*"; Pattern.matches needs the whole
                                // code to match, so "A*" keeps "AB" but not "XAB", and "A*,X"
                                // keeps codes AB and X and drops Y.
                                String regex = dividendTypeRequested.replace("*", ".*");
                                if (Pattern.matches(regex, dividendTypeCode)) {
                                    matches = true;
                                    break;
                                }
                            } else if (dividendTypeRequested.equals(dividendTypeCode)) {
                                matches = true;
                                break;
                            }
                        }
                        if (matches) {
                            filteredDividendData.add(row);
                        }
                    }
                    dividendData = filteredDividendData;
                }
            }
        }

        // The filters can empty the list even when data arrived; doHandle shows the empty
        // placeholder in both cases.
        if (dividendData.isEmpty()) {
            throw new EmptyException("No dividend data available after applying filters");
        }

        // Merge listing data
        if (!listingData.isEmpty()) {
            // Listing columns arrive as listing.<key>, so stock fields become listing.stock.<key>
            // and index fields listing.index.<key>; removeRedundantPrefixFrom later strips the
            // listing. part from those two.
            List<Map<String, Object>> prefixedListingDf = addPrefix(listingData, "listing.");
            dividendData = mergeDataFrames(dividendData, prefixedListingDf, "listingMark.id", "listing.listingMark");
            for (Map<String, Object> row : dividendData) {
                row.remove("listing.listingMark");
                row.replaceAll((key1, value) -> value == null ? "" : value);
            }
        }

        // Decide which columns to sort by
        String defaultSortBy = "dividendId";
        String userProvidedSortBy = dividendsRequest.getSortBy();
        // The user's comma list is trimmed and blank entries dropped; without one, dividendId
        // alone is used.
        List<String> sortBy = Optional.ofNullable(userProvidedSortBy).filter(StringUtils::isNotBlank).map(s -> Arrays.stream(s.split(",")).map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList())).orElse(Collections.singletonList(defaultSortBy));

        // Remove unknown fields & ensure defaultSortBy is included
        Set<String> allReceivedFields = dividendData.stream().flatMap(map -> map.keySet().stream()).collect(Collectors.toSet());
        // Names must match keys as they exist at this point, such as listing.<field> or exDate,
        // and unknown names are dropped silently; collecting into a new list also makes it mutable
        // for the add below. "payDate, foo" with no foo key becomes [payDate, dividendId].
        sortBy = sortBy.stream()
                .filter(allReceivedFields::contains)
                .collect(Collectors.toList());
        if (sortBy.stream().noneMatch(s -> s.equalsIgnoreCase(defaultSortBy))) {
            sortBy.add(defaultSortBy);
        }

        // Build final comparator
        Comparator<Map<String, Object>> comparator = null;
        for (String key : sortBy) {
            // Keys compare in list order with nulls last; when sorder is zero or negative each key
            // comparator is reversed as a whole, which also puts nulls first.
            Comparator<Map<String, Object>> keyComp = Comparator.comparing(m -> (Comparable) m.get(key), Comparator.nullsLast(Comparator.naturalOrder()));
            if (dividendsRequest.getSorder() <= 0) {
                keyComp = keyComp.reversed();
            }
            comparator = comparator == null ? keyComp : comparator.thenComparing(keyComp);
        }

        // Apply sorting
        dividendData = dividendData.stream().sorted(comparator).collect(Collectors.toList());

        // Apply limit (user vs GlobalConstants)
        int requestedLimit = dividendsRequest.getLimit() <= 0 ? GlobalConstants.DIVIDEND_MAX_ROWS.intValue() : (int) Math.min(dividendsRequest.getLimit(), GlobalConstants.DIVIDEND_MAX_ROWS.intValue());

        // A limit of zero or less means DIVIDEND_MAX_ROWS and a positive one is capped at it, so a
        // limit of 50 keeps at most the first 50 sorted rows; subList gives a view of those rows.
        if (dividendData.size() > requestedLimit) {
            dividendData = dividendData.subList(0, requestedLimit);
        }

        // Apply DateTime conversion
        // The header's key is always present, with a null value when the request lacks it.
        float tzOffset = Float.parseFloat(String.valueOf(Objects.requireNonNullElse(requestContext.getMapOfHttpFields()
                        .get(RequestContext.TZ_OFFSET_ATTRIBUTE_NAME), 0)));
        // Flattening turns any still-nested map into dotted keys so nested values can be matched
        // by their full path.
        dividendData = flattenNestedMaps(dividendData);
        // The user's own spellings, in request order, become the output column names and column
        // order.
        final List<String> userFields = dividendsFieldMappers.stream().map(DividendsFieldMapper::getUserField).toList();
        // Rebuilds each row to hold only the requested fields: the first entry whose key, after
        // removeRedundantPrefixFrom, equals the field ignoring case supplies the value, so
        // "Stock.Price" matches "listing.stock.price". A field with no match gets an empty string.
        for (Map<String, Object> row : dividendData) {
            Map<String, Object> transformedMap = new LinkedHashMap<>();
            for (String field : userFields) {
                boolean keyFound = false;
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    String transformedKey = removeRedundantPrefixFrom(entry);
                    if (field.equalsIgnoreCase(transformedKey)) {
                        if (transformedMap.containsKey(field)) {
                            // A field requested twice gets one more trailing space per repeat,
                            // such as "payDate " for the second, so the map holds both columns.
                            field = suffixWithSpaceRecursively(transformedMap, field);
                        }
                        String finalField = field.trim();
                        // The trimmed name is checked so a space-suffixed duplicate still counts
                        // as a date field; only String values are converted.
                        if (dateTimeFields.stream().anyMatch(s -> s.equalsIgnoreCase(finalField)) && entry.getValue() instanceof String) {
                            //apply tzoffset
                            transformedMap.put(field, tryDatetimeToExcelDate(tzOffset, (String) entry.getValue()));
                        } else {
                            transformedMap.put(field, entry.getValue());
                        }
                        keyFound = true;
                        break;
                    }
                }
                if (!keyFound) {
                    if (transformedMap.containsKey(field)) {
                        field = suffixWithSpaceRecursively(transformedMap, field);
                    }
                    transformedMap.put(field, "");
                }
            }
            // Clearing and refilling keeps the same map objects, which flattenNestedMaps created
            // insertion-ordered, so the column order follows the request.
            row.clear();
            row.putAll(transformedMap);
        }

        // Translate to Object matrix
        List<List<Object>> output = transformToListOfLists(dividendData);
        // Handle headers visibility
        if (dividendsRequest.isNoHeader()) {
            // noHeader drops the header row that transformToListOfLists built.
            output.removeFirst();
        }
        return output;
    }

    /**
     * Appends spaces until the key is free, so with "a" and "a " already present it returns "a  ".
     */
    private String suffixWithSpaceRecursively(Map<String, Object> map, String key) {
        if (!map.containsKey(key)) {
            return key;
        }
        return suffixWithSpaceRecursively(map, key + " ");
    }

    /**
     * Maps a merged Listing key to the name the user typed: "listing.index.x" and
     * "listing.stock.x" lose "listing.", while plain "listing.x" keys keep it because listing
     * fields are requested with that prefix.
     */
    private static String removeRedundantPrefixFrom(Map.Entry<String, Object> r) {
        String originalKey = r.getKey();
        originalKey = originalKey.startsWith("listing.index.") ? originalKey.substring("listing.".length()) : originalKey;
        return originalKey.startsWith("listing.stock.") || "listing.".equals(originalKey) ? originalKey.substring("listing.".length()) : originalKey;
    }

    /**
     * Replaces a nested map under field with a flat "<field>.id" entry holding its id; rows whose
     * value is not a map are left unchanged and so have no "<field>.id" key.
     */
    private void pullOutNestedIdField(List<Map<String, Object>> data, String field) {
        for (Map<String, Object> row : data) {
            Object obj = row.get(field);

            if (obj instanceof Map<?, ?> map) {
                Object id = map.get("id");
                // Remove the old field and add the new one
                row.remove(field);
                row.put(field + ".id", id);
            }
        }

    }

    /**
     * Returns new, unordered HashMap rows with every key prefixed; the input rows are not changed.
     */
    private List<Map<String, Object>> addPrefix(List<Map<String, Object>> dataframe, String prefix) {
        List<Map<String, Object>> prefixedList = new ArrayList<>();

        for (Map<String, Object> row : dataframe) {
            Map<String, Object> newRow = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // Add prefix to each key and copy value
                newRow.put(prefix + entry.getKey(), entry.getValue());
            }
            prefixedList.add(newRow);
        }

        return prefixedList;
    }

    /**
     * Converts an ISO date or date-time string into a spreadsheet serial number, that is, days
     * since the epoch plus the fraction of the day. Null, strings without "-" and unparsable
     * strings come back unchanged. A date-only value like yyyy-MM-ddZ is read as midnight.
     */
    public Object tryDatetimeToExcelDate(double tzoffset, String v) {
        if (Objects.isNull(v) || !v.contains("-")) {
            return v;
        }
        LocalDateTime dt;
        try {
            if (v.matches("\\d{4}-\\d{2}-\\d{2}Z")) {
                dt = LocalDate.parse(v.substring(0, 10), DateTimeFormatter.ISO_DATE).atStartOfDay();
            } else {
                // ISO_DATE_TIME accepts an offset or zone, but LocalDateTime drops it, so the
                // wall-clock time is used as written.
                dt = LocalDateTime.parse(v, DateTimeFormatter.ISO_DATE_TIME);
            }
        } catch (DateTimeParseException e) {
            return v; // retain original value if parsing fails
        }
        // Midnight values are treated as pure dates; only values with a time part get the tz offset
        if (dt.getHour() != 0 || dt.getMinute() != 0 || dt.getSecond() != 0 || dt.getNano() != 0) {
            // Split offset into hours and minutes
            int hours = (int) tzoffset;
            // The fraction becomes minutes with the same sign: 5.5 gives +5h +30min and -3.5 gives
            // -3h -30min, so a value at 06:00 with offset 5.5 becomes 11:30.
            int minutes = (int) Math.round((tzoffset - hours) * 60);
            dt = dt.plusHours(hours).plusMinutes(minutes);
        }
        // Convert to Excel serial number
        LocalDateTime excelEpoch = LocalDateTime.of(1899, 12, 30, 0, 0, 0);
        Duration delta = Duration.between(excelEpoch, dt);
        long days = delta.toDays();
        long seconds = delta.toSeconds() % 86400;
        // Whole days plus leftover seconds over 86400: 36 hours after the epoch gives 1 +
        // 43200/86400 = 1.5. Sub-second parts are dropped.
        return days + (seconds / 86400.0);
    }


    /**
     * Fields sent to Listing: the Listing entity's fields minus the Stock.-marked ones, which come
     * from Stock instead; listingMark and stock are still included.
     */
    public List<String> getUserRequestedListingFields(List<DividendsFieldMapper> dividendsFieldMappers) {
        return getUserRequestedListingAndStockFields(dividendsFieldMappers).stream().filter(s -> !StringUtils.startsWith(s, "Stock.")).toList();
    }

    /**
     * When any Listing or Stock field was requested, listingMark and stock are added so the
     * listing-mark join and the stock-id lookup have their keys; with none the list stays empty,
     * which the index path reads as no Listing call.
     */
    public List<String> getUserRequestedListingAndStockFields(List<DividendsFieldMapper> dividendsFieldMappers) {
        List<String> fields = dividendsFieldMappers.stream()
                .filter(m -> "Listing".equalsIgnoreCase(m.getDividendsEntityName()))
                .map(DividendsFieldMapper::getApiField)
                .collect(Collectors.toList());
        if (!fields.isEmpty()) {
            if (!fields.contains("listingMark")) fields.add("listingMark");
            if (!fields.contains("stock")) fields.add("stock");
        }
        return fields;
    }

    /**
     * Picks the Stock.-marked Listing fields and strips the marker, so "Stock.price" becomes
     * "price"; adds id so the stock rows can be joined.
     */
    public List<String> getUserRequestedStockFields(List<DividendsFieldMapper> dividendsFieldMappers) {
        List<String> fields = dividendsFieldMappers.stream()
                .filter(m -> "Listing".equalsIgnoreCase(m.getDividendsEntityName()))
                .map(DividendsFieldMapper::getApiField)
                .filter(apiField -> apiField.startsWith("Stock."))
                .map(k -> k.substring("Stock.".length()))
                .collect(Collectors.toList());
        if (!fields.isEmpty() && !fields.contains("id")) {
            fields.add("id");
        }
        return fields;
    }

    /**
     * Whenever Dips fields are requested, dividend and Dividend.id are added so the rows carry the
     * dividend map that filterAndSortAllData joins on.
     */
    public List<String> getUserRequestedDipsFields(List<DividendsFieldMapper> dividendsFieldMappers) {
        List<String> fields = dividendsFieldMappers.stream()
                .filter(m -> "Dips".equalsIgnoreCase(m.getDividendsEntityName()))
                .map(DividendsFieldMapper::getApiField)
                .collect(Collectors.toList());
        if (!fields.isEmpty() && !fields.contains("dividend")) {
            fields.add("dividend");
            fields.add("Dividend.id");
        }
        return fields;
    }


    /**
     * Adds listingMark as the join key plus the two columns that filterAndSortAllData filters
     * Yield rows by.
     */
    public List<String> getUserRequestedYieldFields(List<DividendsFieldMapper> dividendsFieldMappers) {
        List<String> fields = dividendsFieldMappers.stream()
                .filter(m -> "Yield".equalsIgnoreCase(m.getDividendsEntityName()))
                .map(DividendsFieldMapper::getApiField)
                .collect(Collectors.toList());
        if (!fields.isEmpty()) {
            if (!fields.contains("listingMark")) fields.add("listingMark");
            if (!fields.contains("annualizeDividendMethodologyId"))
                fields.add("annualizeDividendMethodologyId");
            if (!fields.contains("timeframeId")) fields.add("timeframeId");
        }
        return fields;
    }

    /**
     * Left join: each df1 row is copied into a new HashMap, so key order is lost, and receives
     * every entry of the first df2 row whose rightKey equals its leftKey; with no match it gets
     * null for each key of df2's first row. Every df1 row needs a non-null leftKey value because
     * equals is called on it. Cost grows with rows of df1 times rows of df2.
     */
    private static List<Map<String, Object>> mergeDataFrames(
            List<Map<String, Object>> df1,
            List<Map<String, Object>> df2,
            String leftKey,
            String rightKey) {

        List<Map<String, Object>> mergedList = new ArrayList<>();

        for (Map<String, Object> row1 : df1) {
            Map<String, Object> mergedRow = new HashMap<>(row1);
            boolean foundMatch = false;

            for (Map<String, Object> row2 : df2) {
                if (row1.get(leftKey).equals(row2.get(rightKey))) {
                    mergedRow.putAll(row2);
                    foundMatch = true;
                    break;
                }
            }

            // If no match is found, add null values for df2 keys
            if (!foundMatch && !df2.isEmpty()) {
                for (String key : df2.getFirst().keySet()) {
                    mergedRow.put(key, null);
                }
            }

            mergedList.add(mergedRow);
        }

        return mergedList;
    }


    /**
     * Groups copies of the listing rows by their nested stock id, then copies each stock row whose
     * "<stock>.<stockId>" value matches into every listing of that stock and removes the nested
     * stock map. Listings with no matching stock row keep their nested map. Result order follows
     * the HashMap, not the input.
     */
    public List<Map<String, Object>> mergeListingAndStockData(List<Map<String, Object>> listingCollection,
                                                              List<Map<String, Object>> stockCollection,
                                                              String stock, String stockId) {
        Map<Object, List<HashMap<String, Object>>> finalMap = new HashMap<>();

        // Create finalMap from listingCollection where "stock" has 'stockId' as key
        for (Map<String, Object> listingData : listingCollection) {
            // Listing rows grouped by the nested stock id: two listings of the same stock both
            // stay. Listings whose "stock" map has no id are dropped from the result.
            if (listingData.containsKey(stock) && ((Map<?, ?>) listingData.get(stock)).containsKey(stockId)) {
                finalMap.computeIfAbsent(((Map<?, ?>) listingData.get(stock)).get(stockId), k -> new ArrayList<>()).add(new HashMap<>(listingData));
            }
        }

        // Merge stock rows into the matching listing rows, matched on the "<stock>.<stockId>" key
        for (Map<String, Object> stockData : stockCollection) {
            if (stockData.containsKey(stock + "." + stockId)) {
                Object keyToMatch = stockData.get(stock + "." + stockId);
                if (finalMap.containsKey(keyToMatch)) {
                    for (Map<String, Object> internalMergedMap : finalMap.get(keyToMatch)) {
                        internalMergedMap.putAll(stockData);
                        // Drop the nested stock object now that its fields are merged
                        internalMergedMap.remove(stock);
                    }
                }
            }
        }

        // Return the final map as a list of dictionaries
        return finalMap.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }


    /**
     * Builds one row per constituent listing mark from a copy of the constituent, then copies in
     * each Listing row whose listing mark, read as an Integer and turned into a String, equals
     * that key. The Listing row's own listingMark is removed first, changing the input row, so the
     * constituent's value stays. Duplicate constituent marks keep the last; Listing rows with no
     * constituent are dropped; order follows the HashMap.
     */
    public List<Map<String, Object>> mergeDataBasedOnListingMark(List<Map<String, Object>> constituentRows,
                                                                 List<Map<String, Object>> listingRows,
                                                                 String listingMark) {
        Map<Object, HashMap<String, Object>> tempMap = new HashMap<>();

        // Create tempMap from constituentRows where 'listingMark' is the key
        for (Map<String, Object> map : constituentRows) {
            if (map.containsKey(listingMark)) {
                tempMap.put(map.get(listingMark), new HashMap<>(map));
            }
        }

        // Merge listingRows into tempMap based on 'listingMark'
        for (Map<String, Object> listingData : listingRows) {
            if (listingData.containsKey(listingMark)) {
                Integer id = (Integer) listingData.get(listingMark);
                if (tempMap.containsKey(String.valueOf(id))) {
                    Map<String, Object> mergedMap = tempMap.get(String.valueOf(id));
                    listingData.remove(listingMark);
                    mergedMap.putAll(listingData);
                }
            }
        }

        // Return the final merged list
        return new ArrayList<>(tempMap.values());
    }


    /**
     * Flattens nested Map values inside a list of maps. Each nested object's keys are promoted
     * to the parent level as dot-separated keys, e.g.
     * {"index": {"id": 10}} -> {"index.id": 10}.
     * <p>
     * Non-Map values are kept as-is. Input is not mutated.
     */
    public List<Map<String, Object>> flattenNestedMaps(List<Map<String, Object>> input) {
        if (input == null) return null;
        List<Map<String, Object>> out = new ArrayList<>(input.size());
        for (Map<String, Object> row : input) {
            if (row == null) {
                out.add(null);
                continue;
            }
            Map<String, Object> flattened = new LinkedHashMap<>();
            flattenInto(flattened, row, null);
            out.add(flattened);
        }
        return out;
    }

    /**
     * Walks entries depth-first and joins keys with dots, so {"a":{"b":{"c":1}}} gives "a.b.c" =
     * 1; nested keys of other types become their String form, and a later key equal to an earlier
     * flattened key overwrites it.
     */
    private void flattenInto(Map<String, Object> target, Map<String, Object> source, String parentKey) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            String fullKey = (parentKey == null || parentKey.isEmpty()) ? key : parentKey + "." + key;
            if (val instanceof Map<?, ?> nested) {
                // Recursively flatten nested maps
                Map<String, Object> nestedAsStringKeyMap = new LinkedHashMap<>();
                for (Map.Entry<?, ?> ne : nested.entrySet()) {
                    nestedAsStringKeyMap.put(String.valueOf(ne.getKey()), ne.getValue());
                }
                flattenInto(target, nestedAsStringKeyMap, fullKey);
            } else {
                target.put(fullKey, val);
            }
        }
    }

    /**
     * Columns come from the first row only, and header names are trimmed; filterAndSortAllData
     * gives every row the same keys.
     */
    private static List<List<Object>> transformToListOfLists(List<Map<String, Object>> dataFrame) {
        // Get the column names from the first row (keys of the first map)
        List<String> columnNames = dataFrame.getFirst().keySet().stream().map(String::trim).toList();

        // Initialize the result list
        List<List<Object>> result = new ArrayList<>();

        // Add the header row
        List<Object> header = new ArrayList<>(columnNames);
        result.add(header);

        // Add each row's values
        for (Map<String, Object> row : dataFrame) {
            List<Object> dataRow = new ArrayList<>();
            for (Object columnName : header) {
                // A row missing a header key gets an empty cell.
                dataRow.add(row.getOrDefault(columnName, ""));
            }
            result.add(dataRow);
        }
        return result;
    }

    /**
     * Every response, error rows included, holds the matrix, the result of
     * fetchCurrentTimeMinusTenSeconds under dt, and the cursors map.
     */
    public Map<String, Object> populateResponseMap(List<List<Object>> matrix, Map<String, Long> cursors) {
        Map<String, Object> response = new HashMap<>();
        response.put("matrix", matrix);
        response.put("dt", fetchCurrentTimeMinusTenSeconds());
        response.put("cursors", cursors);
        return response;
    }
}
