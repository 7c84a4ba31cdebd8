/*
 * Implements the constituents hooks against the "fiindices" API. getIndexData looks up index
 * records by identifier, trying the "Tri" parameter suffix and then "Cpi", and picks one record,
 * narrowing it with WorkflowKvParamResolver when a workflowtype kvparam is present. It stores that
 * record's id, asOf and instrument count in extraFields. getBatchedData checks those values
 * against the global limits and fetches the index's constituents in one call, limited to the
 * instrument count, keyed by constituent id. getLiveData adds nothing, so results hold only
 * batched and index values.
 */
package com.lanlafen.mi.n6platform.excel.handlers.constituents;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.consumer.BaseConsumerRequest;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.IndexNotFoundException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.LimitExceededException;
import com.lanlafen.mi.n6platform.excel.common.utils.CaseInsensitiveMap;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedTimeSeriesRequest;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;
import com.lanlafen.mi.n6platform.excel.resolvers.WorkflowKvParamResolver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;

@Singleton
public class IboxxHandler extends ConstituentsNamespaceHandler {

	@Inject
	public IboxxHandler(RedisCacheManger redisCacheManger, ApiClient apiClient) {
		super(redisCacheManger, apiClient);
	}

	@Override
	public void getIndexData(ConstituentsRequest constituentsRequest, boolean needIndex, LocalDateTime transformedAsOf,
						 Map<String, Object> indexDataFromApi, Map<String, Object> requestedIndexData,
						 Set<String> indexFields, Map<String, String> kvparamsMap, Map<String, Object> extraFields,
						 RequestContext requestContext) {

		// Retries with "Cpi" only when the "Tri" lookup returns null or an empty list; both go
		// through getIboxxIndexCurve, which appends the suffix to the identifier parameter name.
		List<Map<String, Object>> indexData = getIboxxIndexCurve(constituentsRequest, "Tri", transformedAsOf,
				requestContext);
		if (Objects.isNull(indexData) || indexData.isEmpty()) {
			indexData = getIboxxIndexCurve(constituentsRequest, "Cpi", transformedAsOf, requestContext);
		}

		if (!Objects.isNull(indexData) && !indexData.isEmpty()) {
			// Drops records whose id contains "_144a_"; a null id reads as "" and is kept. If
			// every record is dropped, the selection below throws IndexNotFoundException, not the
			// outer else branch.
			indexData.removeIf(m -> Objects.toString(m.get("id"), "").contains("_144a_"));

			Map<String, Object> indexInfo;
			// Key match ignores case, so "WorkflowType" also triggers resolution.
			boolean hasWorkFlowData = kvparamsMap.keySet().stream()
					.anyMatch(key -> "workflowtype".equalsIgnoreCase(key));

			if (hasWorkFlowData) {
				WorkflowKvParamResolver resolver = new WorkflowKvParamResolver(apiClient);
				// The topic's resolved ids are the candidate index ids, so the resolver narrows
				// among the records already fetched; the ineligible case throws
				// IndexNotFoundException.
				TopicInfo to = new TopicInfo("fiindices", "Index", constituentsRequest.getIdentifier(), constituentsRequest.getKvparams());
				to.setBatch(constituentsRequest.getBatch(), constituentsRequest.getNamespace(), false);
				to.setField("id");
				to.setResolvedIds(indexData.stream().filter(Objects::nonNull).map(index -> (String) index.get("id")).collect(Collectors.toList()));
				to.setKvparams(kvparamsMap);
				boolean toResolve = resolver.verifyIfTopicIsEligible(0, to);

				if (!toResolve) {
					throw new IndexNotFoundException("Index Not Found");
				}

				Map<String, TopicInfo> resolvedTopics = resolver.resolve(requestContext);
				if (resolvedTopics.isEmpty()) {
					throw new IndexNotFoundException("Index Not Found");
				}

				// Only the first resolved topic is used, and its first resolved id picks the
				// record; no matching record throws IndexNotFoundException.
				TopicInfo resolvedTopicInfo = resolvedTopics.values().iterator().next();
				List<String> resolvedIds = resolvedTopicInfo.getResolvedIds();

				if (resolvedIds == null || resolvedIds.isEmpty()) {
					throw new IndexNotFoundException("Index Not Found");
				}

				String targetId = resolvedIds.getFirst();
				indexInfo = indexData.stream().filter(index -> Objects.equals(index.get("id"), targetId)).findFirst()
						.orElseThrow(() -> new IndexNotFoundException("Index Not Found"));

				// Records how many ids the resolver left, as a step note in the request's data
				// map.
				requestContext.addToRequestDataMap("resolve_step",
						"IBoxxConstituentHandler utilized WorkflowKvParamResolver narrowed down index to " + resolvedIds.size() + " possibilities");
			} else {
				// Without workflow params, the first non-null, non-empty record in API order is
				// used.
				indexInfo = indexData.stream().filter(m -> m != null && !m.isEmpty()).findFirst()
						.orElseThrow(() -> new IndexNotFoundException(
								"No data found for the given index identifier: " + constituentsRequest.getIdentifier()));
			}

			if (indexInfo != null) {
				// getBatchedData reads these three values: id and asOf select the constituents,
				// and numberOfInstruments is the row limit and the basis of the limit checks.
				extraFields.put("indexId", indexInfo.get("id"));
				extraFields.put("indexAsOf", indexInfo.get("asOf"));
				extraFields.put("indexInstrumentCount", indexInfo.get("numberOfInstruments"));

			}

			if (needIndex) {
				TopicInfo topicInfo = new TopicInfo("fiindices", "Index", null, null);
				// Lookup ignores case, and each output key gets back its "i." prefix; assemble
				// then copies these values onto every constituent.
				Map<String, Object> caseInsensitiveIndexInfo = new CaseInsensitiveMap(indexInfo);
				for (String f : indexFields) {
					requestedIndexData.put("i." + f,
							getFieldFromNestedMap(caseInsensitiveIndexInfo, f, topicInfo, requestContext));
				}
			}
		} else {
			// Reached when both the "Tri" and "Cpi" lookups return null or nothing.
			throw new IndexNotFoundException(
					"No data found for the given index identifier: " + constituentsRequest.getIdentifier());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getBatchedData(ConstituentsRequest constituentsRequest, LocalDateTime transformedAsOf,
							   Set<String> batchedFields, Map<String, Object> indexDataFromApi,
							   Map<String, Map<String, Object>> requestedBatchedData, Map<String, Object> extraFields,
							   RequestContext requestContext) {


		// Needs the count stored by getIndexData; parseInt reads its text, so a value such as
		// "12.0" throws NumberFormatException.
		Object instrumentCountObj = extraFields.get("indexInstrumentCount");
		if (instrumentCountObj == null) {
			throw new IndexNotFoundException("Index instrument count is missing from API response for identifier: "
					+ constituentsRequest.getIdentifier());
		}
		int instrumentCount = Integer.parseInt(instrumentCountObj.toString());
		if (instrumentCount > GlobalConstants.CONSTITUENTS_MAX_LIMIT) {
			throw new LimitExceededException(
					"The number of instruments in the index exceeds the maximum limit of "
							+ GlobalConstants.CONSTITUENTS_MAX_LIMIT);
		}

		// Counts every requested field, including "i." and "live." ones. For example, 5 fields for
		// 2000 instruments gives 10000 data points, compared against MAX_DATA_POINTS_CONSTITUENTS.
		int dataPointsCount = constituentsRequest.getFields().size() * instrumentCount;
		if (dataPointsCount > GlobalConstants.MAX_DATA_POINTS_CONSTITUENTS) {
			throw new LimitExceededException(
					"The number of data points to be fetched exceeds the maximum limit of "
							+ GlobalConstants.MAX_DATA_POINTS_CONSTITUENTS + ". Please reduce the number of fields requested.");
		}
		List<String> listOfFields = generateFieldsForFetchingBatched("fiindices", "Constituent", batchedFields);
		// "id" is always requested so that each response row can be keyed by constituent id below.
		listOfFields.add("id");
		Object indexIdObj = extraFields.get("indexId");
		if (indexIdObj == null) {
			throw new IndexNotFoundException("Index ID is missing from API response for identifier: "
					+ constituentsRequest.getIdentifier());
		}
		String indexId = indexIdObj.toString();

		//// now call N6

		BaseConsumerRequest<?> request;
		// With a date, a time series request covers that whole day from 00:00:00Z to 23:59:59Z.
		// Without one, a latest request is pinned to the index's asOf, so the constituents match
		// the index record chosen.
		if (transformedAsOf != null) {
			String date = transformedAsOf.toLocalDate().toString();
			String from = date + "T00:00:00Z";
			String to = date + "T23:59:59Z";
			request = apiClient.getTimeSeriesRequest("fiindices", "Constituent").customParam("from", from)
					.customParam("to", to).customParam("index", indexId)
					.customParam("currencyVersion", "Index Currency").fields(listOfFields).limit(instrumentCount)
					.readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);

		} else {
			Object indexAsOfObj = extraFields.get("indexAsOf");
			if (indexAsOfObj == null) {
				throw new IndexNotFoundException("Index asOf is missing from API response for identifier: "
						+ constituentsRequest.getIdentifier());
			}

			request = apiClient.getLatestRequest("fiindices", "Constituent").customParam("index", indexId)
					.customParam("asOf", indexAsOfObj.toString()).customParam("currencyVersion", "Index Currency")
					.fields(listOfFields).limit(instrumentCount)
					.readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);

		}

		List<Map<String, Object>> response = apiClient.callApi(request, requestContext.getAuthApikey());

		TopicInfo topicInfo = new TopicInfo("fiindices", "Constituent", null, null);

		if (Objects.nonNull(response)) {
			for (Map<String, Object> conInfo : response) {
				if (conInfo == null) {
					continue;
				}

				// Lifts the keys of a nested bondRebalancing map to the top level so plain field
				// names find them; on a clash the nested value wins.
				Object nested = conInfo.get("bondRebalancing");
				if (nested instanceof Map<?, ?> nestedMap) {

					@SuppressWarnings("unchecked")
					Map<String, Object> safeNestedMap = (Map<String, Object>) nestedMap;
					conInfo.putAll(safeNestedMap);
				}
				// Rows with the same id share one map via computeIfAbsent, and later rows
				// overwrite earlier values.
				String conId = conInfo.get("id").toString();

				Map<String, Object> perConMap = requestedBatchedData.computeIfAbsent(conId, k -> new HashMap<>());

				Map<String, Object> caseInsensitiveConInfo = new CaseInsensitiveMap(conInfo);
				// Output keys are the full batched field text, for example "a.b", matching the
				// keys assemble merges on.
				for (String f : batchedFields) {
					Object value = getFieldFromNestedMap(caseInsensitiveConInfo, f, topicInfo, requestContext);
					perConMap.put(f, value);
				}
			}
		}
	}

	@Override
	public void getLiveData(ConstituentsRequest constituentsRequest, Set<String> liveFields,
							Map<String, Map<String, Object>> requestedLiveData, Map<String, Object> extraFields,
							RequestContext requestContext) {
		// No live data for the iBoxx namespace
		return;
	}

	private List<Map<String, Object>> getIboxxIndexCurve(ConstituentsRequest constituentsRequest,
	 		String cpiOrTri, LocalDateTime transformedAsOf, RequestContext requestContext) {
		// An identifier of exactly 12 characters is sent as "isin", any other as "bbgTicker"; with
		// the suffix this gives names such as "isinTri" or "bbgTickerCpi".
		String isinOrBbgTicker = constituentsRequest.getIdentifier() != null
				&& constituentsRequest.getIdentifier().length() == 12 ? "isin" : "bbgTicker";

		BaseConsumerRequest<?> request;
		if (transformedAsOf != null) {
			// Date followed by a literal Z, used for both from and to, so the query spans that
			// single date.
			String asofString = transformedAsOf.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'"));
			EnhancedTimeSeriesRequest tsReq = apiClient.getTimeSeriesRequest("fiindices", "Index")
					.customParam("from", asofString).customParam("to", asofString);
			// The batch parameter is sent only when non-blank; the latest-request branch does the
			// same.
			if (StringUtil.isNotBlank(constituentsRequest.getBatch())) {
				tsReq = tsReq.customParam("batch", constituentsRequest.getBatch());
			}
			// Caps the candidate index records at 20.
			request = tsReq.customParam(isinOrBbgTicker + cpiOrTri, constituentsRequest.getIdentifier()).limit(20)
					.readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
		} else {
			EnhancedLatestRequest latReq = apiClient.getLatestRequest("fiindices", "Index");
			if (StringUtil.isNotBlank(constituentsRequest.getBatch())) {
				latReq = latReq.customParam("batch", constituentsRequest.getBatch());
			}
			request = latReq.customParam(isinOrBbgTicker + cpiOrTri, constituentsRequest.getIdentifier()).limit(20)
					.readTimeout(GlobalConstants.N6_CONSTITUENTS_REQUEST_TIMEOUT);
		}

		// Callers treat a null or empty result as "not found".
		return apiClient.callApi(request, requestContext.getAuthApikey());
	}
}
