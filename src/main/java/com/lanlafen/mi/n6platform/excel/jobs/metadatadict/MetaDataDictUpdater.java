/*
 * Periodically rebuilds a Redis entry that maps each namespace to its entities and their tagged
 * field names. The constructor builds an anonymous Job and registers it with JobScheduler. Each
 * run lists namespaces through the retrieval client, fetches and parses each namespace's
 * dictionary, and reduces it with FilterFieldsByTagsUtil. The combined map is written as
 * block-style YAML, but only when it differs from what Redis already holds. The local info value
 * is reassigned after each step, so failure reports name the last step reached.
 */
package com.lanlafen.mi.n6platform.excel.jobs.metadatadict;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.exception.ClientRequestFailedException;
import com.markit.n6platform.restclient.exception.InvalidRestRequestException;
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
import com.lanlafen.mi.n6platform.excel.common.constants.Jobs;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;
import com.lanlafen.mi.n6platform.excel.n6restclient.ExcelLookupUser;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Singleton
public class MetaDataDictUpdater {

	/**
	 * Public key under which the YAML text produced by updateRedisForMetaDataDict is stored and
	 * compared.
	 */
	public static final String META_DATA_DICT_KEY = "_metadata_dict";
	private final RedisCacheManger redisCacheManger;
	private static final String META_DATA_DICTIONARY_UPDATER = "Meta Data Dictionary Updater";
	private final N6RetrievalRestClient n6RetrievalRestClient;
	private final NodeMetaData nodeMetaData;
	private final JobScheduler jobScheduler;
	private final LogManager logManager;
	private final Job metaDictUpdaterJob;
	private final JobCheck jobCheck;

	@Inject
	public MetaDataDictUpdater(RedisCacheManger redisCacheManger, JobScheduler jobScheduler,
			NodeMetaData nodeMetaData, JobCheck jobCheck, LogManager logManager) {
		this.redisCacheManger = redisCacheManger;
		this.nodeMetaData = nodeMetaData;
		this.jobCheck = jobCheck;
		// The client comes from a static lookup rather than injection and is shared by both fetch
		// helpers.
		n6RetrievalRestClient = ExcelLookupUser.getN6RetrievalRestClient();
		this.jobScheduler = jobScheduler;
		this.logManager = logManager;
		// The job must be built before scheduling, because scheduleMetaDictUpdater reads
		// metaDictUpdaterJob. Constructing this singleton therefore also registers the job.
		this.metaDictUpdaterJob = getMetaDictUpdaterJob();
        scheduleMetaDictUpdater();
	}

	private void scheduleMetaDictUpdater() {
        // Passes two duration configs ("4 h", "15 m") and a flag taken from whether this node is
        // the first node.
        this.jobScheduler.scheduleAtFixedRate(metaDictUpdaterJob, 15_000, new DurationConfig("4 h"),new DurationConfig("15 m"),new BooleanConfig(nodeMetaData.isThisFirstNode()));
    }

	private Job getMetaDictUpdaterJob() {
		return new Job() {
			@Override
			public String getName() {
				return MetaDataDictUpdater.META_DATA_DICTIONARY_UPDATER;
			}

			@Override
			public JobResult run() {
				// run() declares no checked exceptions, so anything updateRedisCache throws,
				// including a rethrown InterruptedException, is wrapped in ExcelBaseException.
				try {
					return updateRedisCache();
				} catch (Exception e) {
					throw new ExcelBaseException(e);
				}
			}

			@Override
			public FunctionalArea getFunctionalArea() {
				return ExcelFunctionalArea.INSTANCE;
			}
		};
	}

	/**
	 * This job runs every 4 hours and stores under _metadata_dict in redis, per namespace and entity,
	 * the fields tagged primaryMatchIdentifier, matchIdentifier and timeSeries.
	 */
	private synchronized JobResult updateRedisCache() throws Exception  {
		// The method is synchronized, so runs on this singleton never overlap.
		logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Job Meta Data Dictionary Updater started");
		StructuredInfo info = StructuredInfoUtils.fromMap(Map.of("Job", META_DATA_DICTIONARY_UPDATER));
		if (redisCacheManger.isConnected()) {
			try {
				Instant start = Instant.now();
				logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Fetching meta data for namespaces...");
				String meta = getMetaData(n6RetrievalRestClient);
				info = StructuredInfoUtils.fromMap(Map.of("Meta Data Dictionary Updater meta data for all namespaces fetched", start));
				// The meta response is cast to a list of maps that each hold "namespace". Any
				// other shape throws and is caught by the outer handler, which reports the failure
				// and saves nothing.
				List<Map<String, Object>> metaList = (List<Map<String, Object>>) JSON.parse(meta);
				logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Fetched " + metaList.size() + " namespaces are:"+meta );
				Map<String,Map<String,Object>> nameSpaceToEntityFieldMap = new HashMap<>();
				// The counter only numbers log lines and advances only on success at the end of
				// the try. With namespaces A, B (fails) and C, the logs show indices 0, 1 and 1.
				AtomicInteger counter = new AtomicInteger(0);
				for (Map<String, Object> metaMap : metaList) {
					Instant startPerNamespace = Instant.now();
					String namespace = (String) metaMap.get("namespace");
					logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Fetching meta data for namespace[" + counter.get() + "]: " + namespace + "...");
					// A failure here is tracked and the loop moves on. That namespace is simply
					// missing from the map written in this run.
					try{
						String dictionaryDetails = getDictionary(n6RetrievalRestClient, namespace);
						info = StructuredInfoUtils.fromMap(Map.of("Meta Data Dictionary Updater Dictionary detail for namespace", namespace));
						Map<String, Object> dictionaryDetailsObject = (Map<String, Object>) JSON.parse(dictionaryDetails);
						List<Map<String, Object>> types = (List<Map<String, Object>>) dictionaryDetailsObject.get("types");
						info = StructuredInfoUtils.fromMap(Map.of("Meta Data Dictionary Updater Dictionary detail parsed for namespace", namespace));
						// The fields having tags are filtered here after receiving the dictionary info from Retrieval
						if(!types.isEmpty()) {
							// An empty types list leaves the namespace out, but a namespace whose
							// entities have no tagged fields is still stored with an empty map.
							nameSpaceToEntityFieldMap.put(namespace, FilterFieldsByTagsUtil.filterFieldsByTags(types));
							info = StructuredInfoUtils.fromMap(Map.of("Meta Data Dictionary Updater Dictionary fields filtered by tags for namespace", namespace));
						}
						logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Fetched meta data for namespace[" + counter.getAndIncrement() + "]: " + namespace + " in " + Duration.between(startPerNamespace, Instant.now()).toMillis() + " ms.");
					}catch(Exception e) {
						// Interrupts are not reported as job failures: the flag is restored and the
						// run stops without saving.
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
							throw e;
						}
						jobCheck.trackJobFailure("Error in Meta Data Dictionary Updater", info, e);
					}
				}
				// If every namespace failed or had no types, the stored value is left unchanged.
				if (!nameSpaceToEntityFieldMap.isEmpty()) {
					info = StructuredInfoUtils.fromMap(Map.of("Meta Data Dictionary Updater Saving meta data for all namespaces to redis", nameSpaceToEntityFieldMap));
					updateRedisForMetaDataDict(nameSpaceToEntityFieldMap);
				}else {
					logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "No dictionaries meta data found.");
				}
				logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Job Meta Data Dictionary Updater completed in " + Duration.between(start, Instant.now()).toSeconds() + " seconds");
			}catch(InterruptedException e) {
				throw e;
			}catch(Exception e) {
				jobCheck.trackJobFailure("Error in Meta Data Dictionary Updater", info, e);
			}
		}else {
			jobCheck.trackJobFailure("Error in Meta Data Dictionary Updater", info, new Exception("MetaDataDictUpdater error as redis is not connected, check redis connection"));
		}
		// The job reports OK unless interrupted. Failures surface only through jobCheck.
		return OkResult.INSTANCE;
	}

	private String getMetaData(N6RetrievalRestClient n6RetrievalRestClient) throws ClientRequestFailedException, InvalidRestRequestException {
		return n6RetrievalRestClient.getMeta();
	}

	private String getDictionary(N6RetrievalRestClient n6RetrievalRestClient, String dictionaryName) throws Exception {
		return n6RetrievalRestClient.getDictionary(dictionaryName, null);
	}

	private void updateRedisForMetaDataDict(Map<String, Map<String, Object>> nameSpaceToEntityFieldMap) {
		// Starts as true so that a missing key always leads to a write.
		boolean shouldUpdateRedis = true;
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

		Yaml yml = new Yaml(options);
		String ymlJsonFormat = yml.dump(nameSpaceToEntityFieldMap);
		if (redisCacheManger.containsKey(META_DATA_DICT_KEY)) {
			String existingNameSpaceToEntityFieldJson = redisCacheManger.getValue(META_DATA_DICT_KEY);
			// The new map is reloaded from its own YAML dump, so both sides of the comparison have
			// gone through the same YAML round trip. Maps.difference then compares each
			// namespace's entity map with equals, so a reordered matchIdentifier list counts as a
			// change.
			Map<String, Map<String, Object>> nameSpaceToEntityFieldMapCurrent = yml.load(ymlJsonFormat);
			Map<String, Map<String, Object>> nameSpaceToEntityFieldMapExistingYML = yml.load(existingNameSpaceToEntityFieldJson);
			MapDifference<String, Map<String, Object>> diff = Maps.difference(nameSpaceToEntityFieldMapExistingYML, nameSpaceToEntityFieldMapCurrent);
			if(diff.areEqual()){
				shouldUpdateRedis = false;
				logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "There is no changes in dictionaries");
			}
		}

		if(shouldUpdateRedis){
			logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Updating redis cache");
			redisCacheManger.setValue(META_DATA_DICT_KEY, ymlJsonFormat);
			logManager.logJobInfo(Jobs.METADATA_DICTIONARY_UPDATER, "Updated redis cache with meta data dictionary");
		}

	}

}
