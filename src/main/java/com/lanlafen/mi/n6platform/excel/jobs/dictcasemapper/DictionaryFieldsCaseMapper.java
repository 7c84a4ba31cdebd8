/*
 * Builds a map from lowercased "namespace entity field" strings, and "namespace entity field
 * subfield" strings for struct-typed fields, to their correctly cased form, and stores it in Redis
 * as one map. A scheduled job reads the namespace list from the retrieval client and starts one
 * asynchronous task per namespace on a shared pool. It then merges each task's map into a single
 * result. Each task fetches its namespace's type list and then each type's field list, retrying
 * every call up to five times. The merged map is written only when it differs from the stored
 * copy, through a temporary key that is renamed over the live key, and any failed namespace fails
 * the whole run.
 */
package com.lanlafen.mi.n6platform.excel.jobs.dictcasemapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.server.core.config.types.BooleanConfig;
import com.markit.n6platform.server.core.config.types.DurationConfig;
import com.markit.n6platform.server.core.incidents.FunctionalArea;
import com.markit.n6platform.server.core.incidents.IncidentTracker;
import com.markit.n6platform.server.system.jobs.Job;
import com.markit.n6platform.server.system.jobs.JobResult;
import com.markit.n6platform.server.system.jobs.JobScheduler;
import com.markit.n6platform.server.system.jobs.OkResult;
import com.markit.n6platform.server.system.jobs.internal.JobFailure;
import com.lanlafen.mi.n6platform.excel.ExcelFunctionalArea;
import com.lanlafen.mi.n6platform.excel.common.checks.JobCheck;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.constants.Jobs;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;
import com.lanlafen.mi.n6platform.excel.n6restclient.ExcelLookupUser;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Guice builds one instance per injector, and the constructor schedules the job, so the job is
 * registered once per injector.
 */
@Singleton
public class DictionaryFieldsCaseMapper {

  private final RedisCacheManger redisCacheManger;
  private final NodeMetaData nodeMetaData;
  private final N6RetrievalRestClient n6RetrievalRestClient;
  private final IncidentTracker incidentTracker;
  private final LogManager logManager;
  private final JobCheck jobCheck;
  /**
   * One mapper is shared by the job thread and all pool threads; Jackson's ObjectMapper may be
   * used concurrently for reading once configured.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Key of the live mapping; the same name with "_temp" appended is the staging key used while
   * writing.
   */
  private static final String DICTIONARY_FIELDS_CASE_MAPPER_KEY = "_dicts_def";
  /**
   * Each retry counter counts down from this value, so the attempt number logged is MAX_RETRIES -
   * counter + 1, giving 1 through 5.
   */
  private static final int MAX_RETRIES = 5;
  /**
   * Static and shared by every run, so at most ten namespaces are processed at once and the rest
   * wait in the pool's queue.
   */
  private static final ExecutorService commonThreadPool = Executors.newFixedThreadPool(10);

  @Inject
  public DictionaryFieldsCaseMapper(
      RedisCacheManger redisCacheManger,
      JobScheduler jobScheduler,
      NodeMetaData nodeMetaData,
      IncidentTracker incidentTracker,
      LogManager logManager,
      JobCheck jobCheck) {
    this.redisCacheManger = redisCacheManger;
    this.nodeMetaData = nodeMetaData;
    this.incidentTracker = incidentTracker;

    // The client comes from a static accessor, not from injection; the job thread uses it and
    // hands it to each worker task.
    this.n6RetrievalRestClient = ExcelLookupUser.getN6RetrievalRestClient();

    this.logManager = logManager;
    this.jobCheck = jobCheck;

    // Scheduling happens during construction, so the job is registered as soon as the singleton is
    // built.
    scheduleDictionaryFieldsCaseMapper(jobScheduler);
  }

  private void scheduleDictionaryFieldsCaseMapper(JobScheduler jobScheduler) {
    // Registers an anonymous Job whose run delegates to updateDictFieldsCaseMapperInRedis; the
    // last argument is built from nodeMetaData.isThisFirstNode(), so its value can differ between
    // nodes.
    jobScheduler.scheduleAtFixedRate(
        new Job() {
          @Override
          public String getName() {
            return Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName();
          }

          @Override
          public JobResult run() {
            return updateDictFieldsCaseMapperInRedis();
          }

          @Override
          public FunctionalArea getFunctionalArea() {
            return ExcelFunctionalArea.INSTANCE;
          }
        },
        15000,
        new DurationConfig("4 h"),
        new DurationConfig("15 m"),
        new BooleanConfig(nodeMetaData.isThisFirstNode()));
  }

  /**
   * Returns OkResult when the mapping is written or unchanged, and returns JobFailure when Redis
   * is disconnected, the namespace list fails, any namespace task fails, or a Redis call throws.
   */
  private JobResult updateDictFieldsCaseMapperInRedis() {
    logManager.logJobInfo(
        Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
        "Started Job: " + Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName());
    Instant start = Instant.now();
    // Checked before any REST call, so no metadata is fetched when the result could not be stored.
    if (redisCacheManger.isConnected()) {
      Map<String, String> finalMap = new HashMap<>();
      try {
        List<String> allNamespaces;
        try {
          // The top-level meta is parsed as a JSON array of objects, and only each object's
          // "namespace" value is kept.
          String meta = n6RetrievalRestClient.getMeta();
          List<Map<String, Object>> metaList =
              objectMapper.readValue(
                  meta,
                  new TypeReference<List<Map<String, Object>>>() {});
          allNamespaces =
              metaList.stream().<String>map(metaMap -> (String) metaMap.get("namespace")).toList();
        } catch (Exception e) {
          logManager.logJobError(
              Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
              "Error while fetching/parsing meta data",
              e);
          // Rethrown so the outer catch also tracks the failure and returns JobFailure.
          throw e;
        }

        // One future per namespace. The exceptionally handler turns any failure, including the
        // TimeoutException raised by orTimeout after 1200 seconds (20 minutes), into a null
        // result, so the loop below sees failure as null rather than as an exception.
        List<CompletableFuture<HashMap<String, String>>> futureList =
            allNamespaces.stream()
                .map(
                    ns ->
                        CompletableFuture
                            .<HashMap<String, String>>supplyAsync(
                                () -> callApiAndProcessResponse(ns, n6RetrievalRestClient),
                                DictionaryFieldsCaseMapper.commonThreadPool)
                            .orTimeout(1200, TimeUnit.SECONDS)
                            .exceptionally(
                                e -> {
                                  logManager.logJobError(
                                      Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
                                      "A thread failed to fetch data for namespace: "
                                          + (e instanceof TimeoutException
                                              ? ns + ", within 20 min timeout set for this JOB run."
                                              : ns),
                                      e);
                                  return null;
                                }))
                .toList();
        for (CompletableFuture<HashMap<String, String>> future : futureList) {
          try {
            // Futures are awaited in list order, and each get waits up to 300 seconds from the
            // moment it is called. On the first failure the method returns at once; tasks still
            // running keep using the pool, and their results are discarded.
            Map<String, String> threadOutput = future.get(300, TimeUnit.SECONDS); // 5 minute timeout
            // A null result means the exceptionally handler ran for this namespace.
            if (Objects.isNull(threadOutput)) {
              throw new ExcelBaseException(
                  "A thread failed while fetching/creating field mapping for a namespace");
            }
            // Keys start with their namespace, so different namespaces only meet on the pseudo
            // copies; on an equal key, the future later in the list wins.
            finalMap.putAll(threadOutput);
          } catch (Exception e) {
            logManager.logJobError(
                Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
                "One of the child threads failed"
                    + (e instanceof TimeoutException
                        ? " due to 5 minute TIMEOUT after thread's result is requested by main method"
                        : "")
                    + ". Failing this JOB run!",
                e);

            jobCheck.trackJobFailure(
                Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName() + " failed as one of the child threads failed",
                null,
                e);
            // Returns before Redis is touched, so the stored mapping from the last successful run
            // stays in place.
            return new JobFailure(
                new ExcelBaseException("One of the child threads failed- so failing this job run"));
          }
        }

        // When no mapping is stored yet, the write is always done.
        boolean updateInRedis = true;
        if (redisCacheManger.containsKey(DICTIONARY_FIELDS_CASE_MAPPER_KEY)) {
          Map<String, String> existingMapping =
              redisCacheManger.getMap(DICTIONARY_FIELDS_CASE_MAPPER_KEY);
          // Maps.difference compares entries with equals, and areEqual is true only when both maps
          // hold exactly the same keys and values.
          MapDifference<String, String> diff = Maps.difference(existingMapping, finalMap);
          if (diff.areEqual()) {
            updateInRedis = false;
            logManager.logJobInfo(
                Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
                "New mapping is same as existing mapping in redis, so not updating redis!!");
          }
        }

        if (updateInRedis) {
          logManager.logJobInfo(
              Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
              "Updating " + DICTIONARY_FIELDS_CASE_MAPPER_KEY + " in redis cache");
          // The full map is written under the staging key first, so the live key is replaced in
          // one rename step instead of being rebuilt entry by entry.
          redisCacheManger.setMap(DICTIONARY_FIELDS_CASE_MAPPER_KEY + "_temp", finalMap);
          redisCacheManger.renameKey(
              DICTIONARY_FIELDS_CASE_MAPPER_KEY + "_temp", DICTIONARY_FIELDS_CASE_MAPPER_KEY);
        }
      } catch (Exception e) {
        // Reached by the rethrown meta error and by failing Redis calls.
        logManager.logJobError(
            Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
            Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName() + " job- failed with exception!",
            e);

        jobCheck.trackJobFailure(Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName() + " failed", null, e);
        return new JobFailure(e);
      }
      logManager.logJobInfo(
          Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
          Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName()
              + " Job completed in "
              + Duration.between(start, Instant.now()).toSeconds()
              + " seconds");

      return OkResult.INSTANCE;

    } else {
      // A missing connection is reported as an incident, not through jobCheck.
      logManager.logJobError(
          Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
          "Redis is not connected. Job failed!",
          new ExcelBaseException("Redis is not connected!!"));
      incidentTracker.track(
          DictionaryFieldsCaseMapper.class,
          Jobs.DICTIONARY_FIELDS_CASE_MAPPER.getName()
              + " failed as redis is not connected, check redis connection",
          null,
          ExcelFunctionalArea.INSTANCE);

      return new JobFailure(new ExcelBaseException("Redis is not connected!!"));
    }
  }

  /**
   * Builds one namespace's mapping. For example, entity "Abc" with field "Xy" gives "ns abc xy" ->
   * "ns Abc Xy". If Xy's type is struct "St" with subfield "Q", it also gives "ns abc xy q" -> "ns
   * Abc Xy St.Q". Any exception escapes and fails this namespace's future.
   */
  private HashMap<String, String> callApiAndProcessResponse(
      String ns,
      N6RetrievalRestClient n6RetrievalRestClient) {
    logManager.logJobInfo(
        Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
        "Thread processing metadata of entities of namespace: " + ns + " started");
    List<Map<String, Object>> namespaceMetadata;
    List<String> allStructsOrEntities;
    Map<String, List<Map<String, Object>>> structOrEntityToFieldsMapping = new HashMap<>();
    Map<String, List<Map<String, Object>>> entityToFieldsMapping = new HashMap<>();
    HashMap<String, String> fieldsCaseMapping = new HashMap<>();

    // Up to five attempts with no delay between them; the fifth failure throws.
    int i = MAX_RETRIES;
    while (true) {
      try {
        String namespaceMetadataResponse = n6RetrievalRestClient.getMeta(ns);
        namespaceMetadata =
            objectMapper.readValue(
                namespaceMetadataResponse,
                new TypeReference<List<Map<String, Object>>>() {});
        break;
      } catch (Exception e) {
        logManager.logJobError(
            Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
            "Exception while fetching/parsing metadata for namespace "
                + ns
                + ". Attempt: "
                + (MAX_RETRIES - i + 1),
            e);
        if (--i == 0) {
          logManager.logJobError(
              Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
              "Failed to fetch/parse metadata for namespace: " + ns + ", after 5 attempts",
              e);
          // Thrown inside the supplyAsync task, so it completes that future exceptionally, and the
          // exceptionally handler then maps it to null.
          throw new ExcelBaseException(
              "Could not fetch/parse metadata for namespace "
                  + ns
                  + " after 5 attempts",
              e);
        }
      }
    }

    // Every named type is fetched, structs as well as entities, because struct field lists are
    // needed to expand entity fields below.
    allStructsOrEntities =
        namespaceMetadata.stream().<String>map(metaMap -> (String) metaMap.get("name")).toList();
    for (String structOrEntity : allStructsOrEntities) {
      List<Map<String, Object>> structOrEntityMetadata;

      int j = MAX_RETRIES;
      while (true) {
        try {
          String structOrEntityMetadataResp =
              n6RetrievalRestClient.getTypeMeta(ns, structOrEntity);
          structOrEntityMetadata =
              objectMapper.readValue(
                  structOrEntityMetadataResp,
                  new TypeReference<List<Map<String, Object>>>() {});
          break;
        } catch (Exception e) {
          logManager.logJobError(
              Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
              "Exception while fetching/parsing metadata of namespace "
                  + ns
                  + "'s entity- "
                  + structOrEntity
                  + ". Attempt "
                  + (MAX_RETRIES - j + 1),
              e);
          if (--j == 0) {
            logManager.logJobError(
                Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
                "Failed to fetch/parse metadata of namespace: "
                    + ns
                    + "'s entity "
                    + structOrEntity
                    + ", after 5 attempts",
                e);
            throw new ExcelBaseException(
                "Could not fetch/parse metadata for namespace "
                    + ns
                    + "'s entity after 5 attempts",
                e);
          }
        }
      }
      structOrEntityToFieldsMapping.put(structOrEntity, structOrEntityMetadata);
      // Only types marked "Entity" produce mapping entries; struct field lists are kept only as
      // lookups for expansion.
      if (namespaceMetadata.stream()
          .anyMatch(
              item ->
                  item.get("name").equals(structOrEntity) && item.get("type").equals("Entity"))) {
        entityToFieldsMapping.put(structOrEntity, structOrEntityMetadata);
      }
    }

    // Expansion goes one level deep: a struct's subfields are added, but a struct nested inside a
    // struct is not expanded further.
    for (Map.Entry<String, List<Map<String, Object>>> entry : entityToFieldsMapping.entrySet()) {
      for (Map<String, Object> field : entry.getValue()) {
        String value = ns + " " + entry.getKey() + " " + field.get("name");
        String key = value.toLowerCase();
        fieldsCaseMapping.put(key, value);

        // A field's type is looked up only among the types of this namespace.
        if (structOrEntityToFieldsMapping.containsKey(field.get("type"))) {
          List<Map<String, Object>> structFields =
              structOrEntityToFieldsMapping.get(field.get("type"));
          for (Map<String, Object> structField : structFields) {
            // to add to case mapper, namespace+entity+entity.field+struct.subField
            String k =
                (ns
                        + " "
                        + entry.getKey()
                        + " "
                        + field.get("name")
                        + " "
                        + structField.get("name"))
                    .toLowerCase();
            String v =
                ns
                    + " "
                    + entry.getKey()
                    + " "
                    + field.get("name")
                    + " "
                    + field.get("type")
                    + "."
                    + structField.get("name");
            fieldsCaseMapping.put(k, v);
          }
        }
      }
    }

    // For these three namespaces every entry is copied, with the first space-separated token of
    // both key and value replaced by GlobalConstants._PSEUDO_FIXED_INCOME. For example, "sppd abc
    // xy" becomes that constant followed by " abc xy".
    if (List.of("sppd", "csbpd", "mbpd").contains(ns)) {
      Function<String, String> replaceNamespaceWithPseudoFi =
          str -> {
            // Only the first token is replaced, and join puts the remaining tokens back with
            // single spaces.
            String[] k = str.split(" ");
            k[0] = GlobalConstants._PSEUDO_FIXED_INCOME;
            return String.join(" ", k);
          };

      // All keys here share the same first token, so replacing it keeps them distinct and
      // Collectors.toMap never sees a duplicate key.
      HashMap<String, String> pseudoFiMapping =
          new HashMap<>(
              fieldsCaseMapping.entrySet().stream()
                  .map(
                      e ->
                          new AbstractMap.SimpleEntry<>(
                              replaceNamespaceWithPseudoFi.apply(e.getKey()),
                              replaceNamespaceWithPseudoFi.apply(e.getValue())))
                  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      // The original entries stay alongside the pseudo copies; when merged in the job, equal
      // pseudo keys from different namespaces keep the later namespace's value.
      fieldsCaseMapping.putAll(pseudoFiMapping);
    }

    logManager.logJobInfo(
        Jobs.DICTIONARY_FIELDS_CASE_MAPPER,
        "Thread processing metadata of entities of namespace: " + ns + " completed");
    // Returned to the job thread through the future, then merged into finalMap.
    return fieldsCaseMapping;
  }
}
