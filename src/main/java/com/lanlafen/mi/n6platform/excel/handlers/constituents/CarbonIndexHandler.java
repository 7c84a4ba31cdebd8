/*
 * Serves the carbonindex namespace for constituents queries: getIndexData optionally fetches one
 * IndexLevel record for the requested index, getBatchedData fetches up to 100 IndexConstituent
 * rows, and assemble merges the two. Both fetches send a time-series request pinned to a single
 * day when an as-of date is given and a latest request otherwise, and both send only the field
 * names left after validateFieldsAndMakeCaseSensitive. getLiveData adds nothing for this
 * namespace, and assemble prefixes index columns with "i." and converts requested date-time
 * columns to Excel values.
 */
package com.lanlafen.mi.n6platform.excel.handlers.constituents;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.consumer.BaseConsumerRequest;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.EmptyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.IndexNotFoundException;
import com.lanlafen.mi.n6platform.excel.common.utils.FieldExtractor;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

@Singleton
public class CarbonIndexHandler  extends ConstituentsNamespaceHandler {

  /**
   * Columns eligible for conversion to Excel date values in assemble, and converted only when the
   * request itself asked for them; "i.asOf" is the index-level as-of after prefixing.
   */
  List<String> dateTimeFields = List.of(
          "asOf",
          "i.asOf"
  );


  @Inject
  public CarbonIndexHandler(
      RedisCacheManger redisCacheManger,
      ApiClient apiClient
  ) {
    super(redisCacheManger, apiClient);
  }

  /**
   * Does nothing unless needIndex is set. Null mappings are dropped, and the replaceAll regex is
   * greedy, so it removes everything up to the last whitespace: "carbonindex IndexLevel asOf"
   * becomes "asOf", while a value with no whitespace passes through unchanged.
   */
  @Override
  public void getIndexData(
      ConstituentsRequest constituentsRequest,
      boolean needIndex,
      LocalDateTime transformedAsOf,
      Map<String, Object> indexDataFromApi,
      Map<String, Object> requestedIndexData,
      Set<String> indexFields,
      Map<String, String> kvparamsMap,
      Map<String, Object> extraFields,
      RequestContext requestContext
  ) {
    String namespace = "carbonindex";
    String topic = "IndexLevel";
    // The mapped values read "namespace Entity field"; the API takes the field alone.
    List<String> requestedFields = validateFieldsAndMakeCaseSensitive(namespace, topic, new ArrayList<>(indexFields))
        .stream().filter(Objects::nonNull).map(f -> f.replaceAll("^.*\\s", "")).toList();
    if (needIndex) {
      BaseConsumerRequest<?> request;
      if (transformedAsOf != null) {
        // The same day string goes into from and to, so with limit 1 the query asks for at most
        // one record on that date; the literal Z follows the date with no time part.
        String asofString = transformedAsOf.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'"));
        request =
            apiClient
                .getTimeSeriesRequest(namespace, topic)
                .customParam("from", asofString)
                .customParam("to", asofString)
                .ids(List.of(constituentsRequest.getIdentifier()))
                .fields(requestedFields)
                .limit(1)
                .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      } else {
        request =
            apiClient
                .getLatestRequest(namespace, topic)
                .ids(List.of(constituentsRequest.getIdentifier()))
                .fields(requestedFields)
                .limit(1)
                .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      }

      List<Map<String, Object>> apiResp = apiClient.callApi(
          request,
          requestContext.getAuthApikey()
      );
      // A null or empty reply stops the whole request with IndexNotFoundException; otherwise only
      // the first record is used, and the same unprefixed values go into both output maps.
      if (Objects.isNull(apiResp) || apiResp.isEmpty()) {
        throw new IndexNotFoundException("Empty response from API for index: " + constituentsRequest.getIdentifier());
      } else {
        Map<String, Object> firstRecord = apiResp.stream().findFirst().orElse(new HashMap<>());
        indexDataFromApi.putAll(firstRecord);
        requestedIndexData.putAll(firstRecord);
      }
    }
  }

  @Override
  public void getBatchedData(
      ConstituentsRequest constituentsRequest,
      LocalDateTime transformedAsOf,
      Set<String> batchedFields,
      Map<String, Object> indexDataFromApi,
      Map<String, Map<String, Object>> requestedBatchedData,
      Map<String, Object> extraFields,
      RequestContext requestContext
  ) {
    String namespace = "carbonindex";
    String topic = "IndexConstituent";
    // The mapped values read "namespace Entity field"; the API takes the field alone.
    List<String> requestedFields = validateFieldsAndMakeCaseSensitive(namespace, topic, new ArrayList<>(batchedFields))
        .stream().filter(Objects::nonNull).map(f -> f.replaceAll("^.*\\s", "")).toList();
    BaseConsumerRequest<?> request;
    // Constituents are selected through the indexId parameter rather than ids, with at most 100
    // rows per call.
    if (transformedAsOf != null) {
      String asofString = transformedAsOf.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'"));
      request = apiClient
              .getTimeSeriesRequest(namespace, topic)
              .customParam("from", asofString)
              .customParam("to", asofString)
              .customParam("indexId", List.of(constituentsRequest.getIdentifier()))
              .fields(requestedFields)
              .limit(100)
              .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    } else {
      request =
              apiClient
                      .getLatestRequest(namespace, topic)
                      .customParam("indexId", List.of(constituentsRequest.getIdentifier()))
                      .fields(requestedFields)
                      .limit(100)
                      .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    }
    List<Map<String, Object>> apiResp = apiClient.callApi(request, requestContext.getAuthApikey());
    // An empty or null reply raises EmptyException here, whereas getIndexData raises
    // IndexNotFoundException for the same condition.
    if (Objects.isNull(apiResp) || apiResp.isEmpty()) {
      throw new EmptyException("Empty response from API for index: " + constituentsRequest.getIdentifier());
    } else {
      // Rows are keyed "0", "1", "2" and so on in response order; the counter is an AtomicInteger
      // because a lambda cannot reassign a captured local int.
      AtomicInteger idx = new AtomicInteger(0);
      apiResp.forEach(item ->
              requestedBatchedData.put(
                      String.valueOf(idx.getAndIncrement()),
                      item
              )
      );
    }
  }

  /**
   * Left empty: this namespace supplies no live columns, so requestedLiveData stays as it was
   * passed in.
   */
  @Override
  public void getLiveData(
      ConstituentsRequest constituentsRequest,
      Set<String> liveFields,
      Map<String, Map<String, Object>> requestedLiveData,
      Map<String, Object> extraFields,
      RequestContext requestContext
  ) {
  }

  @Override
  public Map<String, Map<String, Object>> assemble(
      Map<String, Object> requestedIndexData,
      Map<String, Map<String, Object>> requestedBatchedData,
      Map<String, Map<String, Object>> requestedLiveData,
      ConstituentsRequest constituentsRequest,
      double tzOffset
  ) {
    // When index data exists, every constituent row is copied with the index columns appended
    // under an "i." prefix; for example index data {asOf, level} and row "0" {name} give row "0"
    // {name, i.asOf, i.level}. Index columns are written last, so they win over a constituent
    // column with the same prefixed name. With no index data, the caller's rows are kept and
    // changed in place below.
    if (!requestedIndexData.isEmpty()) {
      Map<String, Object> prefixedIndexCols = new LinkedHashMap<>();
      requestedIndexData.forEach((col, val) -> prefixedIndexCols.put("i." + col, val));
      // inserting index columns into each request entry
      Map<String, Map<String, Object>> mappedBatchedCons = new LinkedHashMap<>();
      requestedBatchedData.forEach((rowIndex, consRow) -> {
        Map<String, Object> outRow = new LinkedHashMap<>();
        if (consRow != null) outRow.putAll(consRow);
        outRow.putAll(prefixedIndexCols);
        mappedBatchedCons.put(rowIndex, outRow);
      });
      requestedBatchedData =  mappedBatchedCons;
    }

    // Only date-time fields that are both requested and listed in dateTimeFields are converted;
    // each non-null value must be a String, is passed with tzOffset to
    // FieldExtractor.tryDatetimeToExcelStatic, and the result replaces the value in the row.
    List<String> dtFieldSet = new ArrayList<>(constituentsRequest.getFields());
    dtFieldSet.retainAll(dateTimeFields);
    BiFunction<Double, String, String> dtToExcel = FieldExtractor::tryDatetimeToExcelStatic;
    for (String dtField : dtFieldSet) {
      for (Map<String, Object> row : requestedBatchedData.values()) {
        if ( row == null ) continue;
        Object oldVal = row.get(dtField);
        if ( oldVal == null ) continue;
        Object newVal = dtToExcel.apply(tzOffset, (String) oldVal);
        row.put(dtField, newVal);
      }
    }

    return requestedBatchedData;
  }

}
