/*
 * Splits a constituents request's fields by prefix into index fields ("i."), live fields ("live.")
 * and the rest, which are fetched in batch. It then runs three subclass hooks in a fixed order:
 * getIndexData, then getBatchedData, then getLiveData, the last only when a live field was asked
 * for. Each hook fills maps passed in by getResult, and extraFields carries values from the index
 * step to the later ones. assemble merges the results into one map per constituent identifier, and
 * generateFieldsForFetchingBatched turns batched field names into API field names through
 * TopicInfo.
 */
package com.lanlafen.mi.n6platform.excel.handlers.constituents;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.utils.CommonUtils;
import com.lanlafen.mi.n6platform.excel.handlers.HandlerBase;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Singleton
public abstract class ConstituentsNamespaceHandler extends HandlerBase {

	@Inject
	public ConstituentsNamespaceHandler(RedisCacheManger redisCacheManger, ApiClient apiClient) {
		super(redisCacheManger, apiClient);

	}

	@Override
	protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception {

		return Map.of();

	}

	public Map<String, Map<String, Object>> getResult(ConstituentsRequest constituentsRequest,
			LocalDateTime transformedAsOf, Map<String, String> kvparamsMap, RequestContext requestContext) {

		// Reads the timezone offset HTTP field, falling back to Integer 0 when it is absent, so
		// the parse gives 0.0; a value such as "5.5" gives 5.5, and non-numeric text throws
		// NumberFormatException.
		double tzOffset = Double
				.parseDouble(Objects.requireNonNullElse(requestContext.getMapOfHttpFields().get(RequestContext.TZ_OFFSET_ATTRIBUTE_NAME),
						Integer.valueOf(0)).toString());
		CommonUtils.getCdsMultiply(requestContext.getMapOfHttpFields().get(RequestContext.FLAGS_ATTRIBUTE_NAME));

		// Classify the fields that are about live and index - keep the rest to fetch in
		// batch of n
		boolean needLive = constituentsRequest.getFields().stream().anyMatch(f -> f.startsWith("live."));
		// The prefix is stripped, so "live.price" becomes "price"; collecting into a set drops
		// duplicate names.
		Set<String> liveFields = constituentsRequest.getFields().stream().filter(f -> f.startsWith("live."))
				.map(f -> f.substring("live.".length())).collect(Collectors.toSet());

		boolean needIndex = constituentsRequest.getFields().stream().anyMatch(f -> f.startsWith("i."));
		// Same stripping for index fields, so "i.name" becomes "name".
		Set<String> indexFields = constituentsRequest.getFields().stream().filter(f -> f.startsWith("i."))
				.map(f -> f.substring("i.".length())).collect(Collectors.toSet());

		// Unprefixed fields keep their full text, including any dot suffix that generateTopicInfos
		// splits later.
		Set<String> batchedFields = constituentsRequest.getFields().stream()
				.filter(f -> !f.startsWith("live.") && !f.startsWith("i.")).collect(Collectors.toSet());
		// Call API to get index info / instrument count from API
		Map<String, Object> indexDataFromApi = new HashMap<>();
		Map<String, Object> requestedIndexData = new HashMap<>();
		// Shared by all three hooks, so values stored by getIndexData can be read by
		// getBatchedData and getLiveData.
		Map<String, Object> extraFields = new HashMap<>();
		// Must run before getBatchedData, because it fills extraFields, which the batched step
		// reads.
		getIndexData(constituentsRequest, needIndex, transformedAsOf, indexDataFromApi, requestedIndexData, indexFields,
				kvparamsMap, extraFields, requestContext);

		// Call API to get the batched data from API
		Map<String, Map<String, Object>> requestedBatchedData = new HashMap<>();
		getBatchedData(constituentsRequest, transformedAsOf, batchedFields, indexDataFromApi, requestedBatchedData,
				extraFields, requestContext);

		// Call API to get live data from API
		Map<String, Map<String, Object>> requestedLiveData = new HashMap<>();
		// Without any "live." field, requestedLiveData stays empty and assemble merges nothing
		// from it.
		if (needLive) {
			getLiveData(constituentsRequest, liveFields, requestedLiveData, extraFields, requestContext);
		}

		return assemble(requestedIndexData, requestedBatchedData, requestedLiveData, constituentsRequest, tzOffset);

	}

	/**
	 * Builds the API field list for the batched fields: all topic infos are validated and
	 * pre-resolved before any is read, and each one not marked skip adds its field and its extra
	 * query, each only when non-blank. So one input field can add zero, one or two entries.
	 */
	public List<String> generateFieldsForFetchingBatched(String namespace, String entity, Set<String> batchedFields) {
		List<String> fields = new ArrayList<>();
		List<TopicInfo> tinfos = generateTopicInfos(namespace, entity, batchedFields);
		validateTinfosAndMakeThemCaseSensitive(tinfos);
		tinfos.forEach(TopicInfo::preResolve);
		for (TopicInfo tinfo : tinfos) {
			if (!tinfo.isSkip()) {
				if (Strings.isNotBlank(tinfo.getField())) {
					fields.add(tinfo.getField());
				}
				if (Strings.isNotBlank(tinfo.getExtraQuery())) {
					fields.add(tinfo.getExtraQuery());
				}
			}

		}
		return fields;
	}

	/**
	 * Splits each field on dots: the first part becomes the field, the second (if any) the extra
	 * query, and any further parts are dropped. For example "a.b.c" gives field "a" and extra
	 * query "b", while "a" gives extra query "".
	 */
	private List<TopicInfo> generateTopicInfos(String namespace, String entity, Set<String> batchedFields) {

		List<TopicInfo> tinfos = new ArrayList<>();
		for (String fieldStr : batchedFields) {
			String xq = "";
			String[] fieldParts = fieldStr.split("\\.");
			if (fieldParts.length > 1) {
				xq = fieldParts[1];
			}
			String f = fieldParts[0];
			TopicInfo tinfo = new TopicInfo(namespace, entity, null, null);
			tinfo.setField(f);
			tinfo.setExtraQuery(xq);
			tinfos.add(tinfo);
		}
		return tinfos;
	}

	/**
	 * Merges in place into the batched maps, which become the result. For each constituent, live
	 * values overwrite batched values with the same key, then index values are added and overwrite
	 * both. Identifiers found only in live data are dropped, and an empty batched map gives an
	 * empty result.
	 */
	public Map<String, Map<String, Object>> assemble(Map<String, Object> requestedIndexData,
			Map<String, Map<String, Object>> requestedBatchedData,
			Map<String, Map<String, Object>> requestedLiveData, ConstituentsRequest constituentsRequest, double tzOffset) {

		for (Map.Entry<String, Map<String, Object>> entry : requestedBatchedData.entrySet()) {
			String identifier = entry.getKey();
			Map<String, Object> batchedValues = entry.getValue();
			// A new empty map stands in when there is no live data for this identifier, so the
			// merge adds nothing.
			Map<String, Object> liveMap = requestedLiveData.getOrDefault(identifier, new HashMap<>());
			batchedValues.putAll(liveMap);
			batchedValues.putAll(requestedIndexData);
		}
		return requestedBatchedData;
	}

	/**
	 * Runs first; fills requestedIndexData with values for the index fields and may store values
	 * in extraFields for the later hooks.
	 */
	public abstract void getIndexData(ConstituentsRequest constituentsRequest, boolean needIndex,
			LocalDateTime transformedAsOf, Map<String, Object> indexDataFromApi, Map<String, Object> requestedIndexData,
			Set<String> indexFields, Map<String, String> kvparamsMap, Map<String, Object> extraFields,
			RequestContext requestContext);

	/**
	 * Receives extraFields after getIndexData has filled it; fills requestedBatchedData, keyed by
	 * constituent identifier.
	 */
	public abstract void getBatchedData(ConstituentsRequest constituentsRequest, LocalDateTime transformedAsOf,
			Set<String> batchedFields, Map<String, Object> indexDataFromApi,
			Map<String, Map<String, Object>> requestedBatchedData, Map<String, Object> extraFields,
			RequestContext requestContext);

	/**
	 * Called only when at least one "live." field was requested; fills requestedLiveData by
	 * identifier for assemble to merge.
	 */
	public abstract void getLiveData(ConstituentsRequest constituentsRequest, Set<String> liveFields,
			Map<String, Map<String, Object>> requestedLiveData, Map<String, Object> extraFields,
			RequestContext requestContext);
}
