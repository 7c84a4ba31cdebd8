/*
 * Serves CIPD index constituents in three calls that share state through their arguments.
 * getIndexData always looks up the index curve, keeps the record with the greatest asOf in
 * indexDataFromApi, and adds "i."-prefixed fields only when needIndex is set. getBatchedData uses
 * that record's id to list constituents, fetches their cdspd curves, merges both by cdsCurveId and
 * saves the cdspd ids into extraFields. getLiveData reads those ids to fetch cdslp data, so it
 * must run after getBatchedData, and its rows share the cdsCurveId keys of the batched rows.
 */
package com.lanlafen.mi.n6platform.excel.handlers.constituents;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.consumer.BaseConsumerRequest;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.IndexNotFoundException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.CaseInsensitiveMap;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Singleton
public class CipdHandler extends ConstituentsNamespaceHandler {

  LogManager logManager;

  @Inject
  public CipdHandler(
      RedisCacheManger redisCacheManger,
      ApiClient apiClient,
      LogManager logManager
  ) {
    super(redisCacheManger, apiClient);
    this.logManager = logManager;
  }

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
    // A blank batch becomes "EOD" and is written back to the request, so getBatchedData later sees
    // the defaulted value when it builds the curve id and sets the cdspd batch.
    constituentsRequest.setBatch(
        Strings.isBlank(constituentsRequest.getBatch()) ? "EOD" : constituentsRequest.getBatch()
    );
    BaseConsumerRequest<?> request;

    String ticker = "";
    String series = "";
    String version = "";
    boolean isTickerIdentifier = false;
    // An identifier with exactly three backslash-separated parts is read as ticker, series and
    // version, so "ABC\5\1" gives ticker ABC, series 5 and version 1; any other identifier is sent
    // whole as the ticker together with onTheRun=true.
    if (constituentsRequest.getIdentifier().contains("\\") && constituentsRequest.getIdentifier().split("\\\\").length == 3) {
      String[] parts = constituentsRequest.getIdentifier().split("\\\\");
      ticker = parts[0];
      series = parts[1];
      version = parts[2];
      isTickerIdentifier = true;
    }

    // the index curve lookup always queries the EOD batch
    String indexLookupBatch = "EOD";

    // With an as-of date the request covers that single day, otherwise a latest request is sent;
    // up to ten curve records can come back either way.
    if (transformedAsOf != null) {
      String asofString = transformedAsOf.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'"));
      if (isTickerIdentifier) {
        request =
            apiClient
                .getTimeSeriesRequest(
                    constituentsRequest.getNamespace(),
                    "Curve"
                )
                .customParam("from", asofString)
                .customParam("to", asofString)
                .customParam("batch", indexLookupBatch)
                .customParam("series", series)
                .customParam("version", version)
                .customParam("ticker", ticker)
                .limit(10)
                .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      } else {
        request =
                apiClient
                        .getTimeSeriesRequest(constituentsRequest.getNamespace(), "Curve")
                        .customParam("from", asofString)
                        .customParam("to", asofString)
                        .customParam("batch", indexLookupBatch)
                        .customParam("onTheRun", "true")
                        .customParam("ticker", constituentsRequest.getIdentifier())
                        .limit(10)
                        .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      }
    } else {
      if (isTickerIdentifier) {
        request =
            apiClient
                .getLatestRequest(
                    constituentsRequest.getNamespace(),
                    "Curve"
                )
                .customParam("batch", indexLookupBatch)
                .customParam("series", series)
                .customParam("version", version)
                .customParam("ticker", ticker)
                .limit(10)
                .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      } else {
        request =
                apiClient
                        .getLatestRequest(constituentsRequest.getNamespace(), "Curve")
                        .customParam("batch", indexLookupBatch)
                        .customParam("onTheRun", "true")
                        .customParam("ticker", constituentsRequest.getIdentifier())
                        .limit(10)
                        .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
      }
    }

    List<Map<String, Object>> apiResp = apiClient.callApi(request, requestContext.getAuthApikey());

    // An empty reply raises IndexNotFoundException; otherwise the record with the greatest asOf
    // value is kept, which needs the asOf values to be comparable with each other.
    if (apiResp.isEmpty())
      throw new IndexNotFoundException("Empty response for CIPD for index: " + constituentsRequest.getIdentifier());
    Map<String, Object> latestIndexRecord = apiResp.stream()
            .max(Comparator.comparing(x -> (Comparable<Object>) x.get("asOf")))
            .orElse(Collections.emptyMap());

    // Copied even when needIndex is false, because getBatchedData reads the curve id from
    // indexDataFromApi.
    indexDataFromApi.putAll(latestIndexRecord);

    // Each requested field is read case-insensitively through getFieldFromNestedMap, with the
    // request's tenor carried in the TopicInfo, and stored under an "i." key.
    if (needIndex) {
      TopicInfo tinfo = new TopicInfo("cipd", "Curve", null, null);
      tinfo.setTenor(constituentsRequest.getTenor());
      Map<String, Object> caseInsensitiveIndexData = new CaseInsensitiveMap(indexDataFromApi);

      for (String field : constituentsRequest.getFields()) {
        Object value = getFieldFromNestedMap(caseInsensitiveIndexData, field, tinfo, requestContext);
        requestedIndexData.put("i." + field, value);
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
    BaseConsumerRequest<?> request;

    // fetch ids of all the constituents from CIPD
    String indexCurveId = "";

    // For the EOD batch the index id is used as is; for any other batch the last nine characters
    // of the id are kept and "EOD" is put in front, so the constituent lookup uses an id beginning
    // with EOD. The id must have at least nine characters, since substring throws otherwise.
    if ("EOD".equals(constituentsRequest.getBatch()))
      indexCurveId = indexDataFromApi.get("id").toString();
    else
      indexCurveId = "EOD" + indexDataFromApi.get("id").toString().substring(indexDataFromApi.get("id").toString().length() - 9);

    // cdsCurveId is always requested because the constituent rows are keyed by it below.
    List<String> fields = generateFieldsForFetchingBatched("cipd", "Constituent", batchedFields);
    fields.add("cdsCurveId");

    // The as-of window runs from midnight to 23:59:59 of the as-of date, in the form
    // yyyy-MM-ddT00:00:00Z to yyyy-MM-ddT23:59:59Z.
    if (transformedAsOf != null) {
      String from = transformedAsOf.toLocalDate() + "T00:00:00Z";
      String to   = transformedAsOf.toLocalDate() + "T23:59:59Z";
      request =
          apiClient
              .getTimeSeriesRequest("cipd", "Constituent")
              .customParam("from", from)
              .customParam("to", to)
              .customParam("indexCurve", indexCurveId)
              .customParam("fields", fields)
              .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    } else {
      request =
          apiClient
              .getLatestRequest("cipd", "Constituent")
              .customParam("indexCurve", indexCurveId)
              .customParam("fields", fields)
              .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    }

    List<Map<String, Object>> apiResp = apiClient.callApi(request, requestContext.getAuthApikey());

    // Each constituent row is keyed by its cdsCurveId, and Collectors.toMap throws
    // IllegalStateException if two rows share one; the rows themselves are the map values, so the
    // merges below change them in place.
    Map<String, Map<String, Object>> apiRespWithcdsCurveIdMap =
        apiResp
            .stream()
            .collect(
                Collectors.toMap(
                    v -> (String) v.get("cdsCurveId"),
                    v -> v
                )
            );

    Set<String> cdsCurveIds = apiRespWithcdsCurveIdMap.keySet();
    // With no constituents the method returns early, leaving requestedBatchedData unchanged and
    // putting no cdspdIds into extraFields.
    if (cdsCurveIds.isEmpty()) {
      // could not find any constituents
      return;
    }

    // The second call fetches cdspd curves for all constituent cdsCurveIds at once, limited to
    // primary-coupon curves of the request's batch; only the latest form also asks for inline
    // fields.
    if (transformedAsOf != null) {
      String from = transformedAsOf.toLocalDate().toString() + "T00:00:00Z";
      String to   = transformedAsOf.toLocalDate().toString() + "T23:59:59Z";
      request =
          apiClient
              .getTimeSeriesRequest("cdspd", "Curve")
              .customParam("from", from)
              .customParam("to", to)
              .customParam("cdsCurveId", cdsCurveIds.stream().toList())
              .customParam("primaryCoupon", "true")
              .customParam("batch", constituentsRequest.getBatch())
              .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    } else {
      request =
          apiClient
              .getLatestRequest("cdspd", "Curve")
              .customParam("cdsCurveId", cdsCurveIds.stream().toList())
              .customParam("inline", GlobalConstants.getInlineFields("cdspd", "Curve"))
              .customParam("primaryCoupon", "true")
              .customParam("batch", constituentsRequest.getBatch())
              .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
    }

    apiResp = apiClient.callApi(request, requestContext.getAuthApikey());

    List<String> cdspdIds = new ArrayList<>();
    // The id is removed before merging, so the cdspd curve id is collected into cdspdIds instead
    // of overwriting the constituent row's own id; a cdspd record whose cdsCurveId matches no
    // constituent is not merged, but its id is still collected.
    for (Map<String, Object> record : apiResp) {
      // removing id from response
      cdspdIds.add((String) record.remove("id"));
      Map<String, Object> target = apiRespWithcdsCurveIdMap.get((String) record.get("cdsCurveId"));
      if (target != null) {
        target.putAll(record);
      }
    }

    // getLiveData reads this list to choose which cdslp curves to request.
    extraFields.put("cdspdIds", cdspdIds);

    TopicInfo tinfo = new TopicInfo("cdspd", "Curve", null, null);
    tinfo.setTenor(constituentsRequest.getTenor());
    // Output rows are keyed by cdsCurveId and hold only the batchedFields, each read
    // case-insensitively from the merged constituent and cdspd data with the request's tenor.
    apiRespWithcdsCurveIdMap.forEach((k, v) -> {
      Map<String, Object> data = new HashMap<>();
      Map<String, Object> caseInsensitiveApiData = new CaseInsensitiveMap(v);
      batchedFields.forEach(f -> {
        Object value = getFieldFromNestedMap(caseInsensitiveApiData, f, tinfo, requestContext);
        data.put(f, value);
      });
      requestedBatchedData.put(k, data);
    });
  }

  @Override
  public void getLiveData(
      ConstituentsRequest constituentsRequest,
      Set<String> liveFields,
      Map<String, Map<String, Object>> requestedLiveData,
      Map<String, Object> extraFields,
      RequestContext requestContext
  ) {
    EnhancedLatestRequest request;

    TopicInfo tinfo = new TopicInfo("cdslp", "Curve", null, null);
    tinfo.setTenor(constituentsRequest.getTenor());
    List<Map<String, Object>> apiResp = new ArrayList<>();

    // The cdspd ids saved by getBatchedData become the cdslp id filter, with blank ids dropped;
    // the cast expects getBatchedData to have stored a List of Strings under "cdspdIds".
    request =
        apiClient
            .getLatestRequest("cdslp", "Curve")
            .customParam(
                "id",
                ((List<String>) extraFields.get("cdspdIds"))
                    .stream()
                    .filter(Strings::isNotBlank)
                    .toList()
            )
            .customParam("inline", GlobalConstants.getInlineFields("cdslp", "Curve"))
            .readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);

    // A missing cdslp entitlement is logged and not rethrown, so apiResp stays empty and the
    // request finishes without live columns.
    try {
      apiResp = apiClient.callApi(request, requestContext.getAuthApikey());
    } catch (NotEntitledException ex) {
      logManager.logApplicationError(ExcelAddinFormulae.IHSMCONSTITUENTS, "Not entitled to access cdslp data", ex, null);
    }

    // Each live row is keyed by its cdsCurveId, matching the batched rows, and its fields carry a
    // "live." prefix; rows sharing a cdsCurveId overwrite each other and the last one is kept.
    apiResp.forEach(row -> {
      Map<String, Object> data = new HashMap<>();
      String cdsCurveId = (String) row.get("cdsCurveId");
      Map<String, Object> caseInsensitiveRow = new CaseInsensitiveMap(row);
      for (String liveField : liveFields) {
        Object value = getFieldFromNestedMap(caseInsensitiveRow, liveField, tinfo, requestContext);
        data.put("live." + liveField, value);
      }
      requestedLiveData.put(cdsCurveId, data);
    });
  }

}
