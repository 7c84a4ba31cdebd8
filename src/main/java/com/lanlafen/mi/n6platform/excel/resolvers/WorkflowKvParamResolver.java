/*
 * Filters topics in the fiindices namespace by workflow type. preProcess files each eligible topic
 * under its entity and requested workflow type in an instance map. resolve then fetches the
 * workflowType of every resolved id per entity, in chunks, through the API client. It keeps in
 * each topic only the ids whose type matches the one requested. The map is not cleared by resolve,
 * so topics added by earlier preProcess calls stay in it.
 */
package com.lanlafen.mi.n6platform.excel.resolvers;

import com.google.inject.Inject;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class WorkflowKvParamResolver extends KvParamResolver {

    /**
     * Entity name, then lowercased workflow type, then topic id, then the topic info.
     */
    Map<String, Map<String, Map<Integer, TopicInfo>>> entityWorkflowTidTinfoMap;
    ApiClient apiClient;

    @Inject
    public WorkflowKvParamResolver(final ApiClient apiClient) {
        this.apiClient = apiClient;
        this.entityWorkflowTidTinfoMap = new HashMap<>();
        // Leaves exactly two keys, Index and Constituent, each with an empty workflow map.
        // Repeating this for each listed entity only replaces them with fresh empty maps, and
        // preProcess relies on these keys existing.
        getAllowedNamespaceEntityMap().get("fiindices")
                .forEach(ent ->{
                    this.entityWorkflowTidTinfoMap.put("Index", new HashMap<>());
                    this.entityWorkflowTidTinfoMap.put("Constituent", new HashMap<>());
                });
    }

    @Override
    public String getParamKey() {
        return "workflowtype";
    }

    @Override
    public Map<String, List<String>> getAllowedNamespaceEntityMap() {
        return Map.of("fiindices", List.of("Index", "Constituent"));
    }

    @Override
    public String validateAndTransformValue(String value) {
        if (Objects.nonNull(value) && !value.isEmpty()) {
            value = value.toLowerCase().strip();
            if (GlobalConstants.KVPARAM_RESOLVER_WORKFLOW_TYPE_ALLOWED_TYPES.contains(value)) {
                return value;
            } else {
                throw new InvalidInputException("unsupported workflow type: " + value +
                        ". Supported types are: " + GlobalConstants.KVPARAM_RESOLVER_WORKFLOW_TYPE_ALLOWED_TYPES);
            }
        }else{
            throw new InvalidInputException("Workflow type can not be blank. Supported types are: " + GlobalConstants.KVPARAM_RESOLVER_WORKFLOW_TYPE_ALLOWED_TYPES);
        }
    }

    @Override
    public void preProcess(int tid, final TopicInfo tinfo, final String contextValue) {
        // Normalises again so callers that skip validateAndTransformValue still file under the
        // lowercased, stripped key.
        var workflow = contextValue.toLowerCase().strip();
        if(getAllowedNamespaceEntityMap().get("fiindices").contains(tinfo.getEntity())){
            var workflowTids = entityWorkflowTidTinfoMap.get(tinfo.getEntity());
            Map<Integer, TopicInfo> tidTinfoMap;
            if(workflowTids.containsKey(workflow)){
                tidTinfoMap = workflowTids.get(workflow);
            }else{
                tidTinfoMap = new HashMap<>();
            }
            // A repeated tid under the same workflow replaces the earlier topic info.
            tidTinfoMap.put(tid, tinfo);
            workflowTids.put(workflow, tidTinfoMap);
        }
    }

    @Override
    public Map<String, TopicInfo> resolve(final RequestContext requestContext) {
        Map<String, TopicInfo> resolvedTids = new HashMap<>();
        for (var entrySet : entityWorkflowTidTinfoMap.entrySet()) {
            if (entrySet.getValue().isEmpty()) {
                continue;
            }

            // group all ids by entity across workflows
            Set<String> allIds = new HashSet<>();
            Map<String, Map<Integer, TopicInfo>> workflowTidTinfo = entrySet.getValue();
            for (var map : workflowTidTinfo.values()) {
                // Ids are pooled across all workflows of one entity, so each id is requested once
                // even if several topics share it.
                allIds.addAll(map.values()
                        .stream()
                        .map(TopicInfo::getResolvedIds)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet()));
            }

            // fetch the workflowType of all ids in chunks
            if (allIds.isEmpty()) {
                continue;
            }

            Map<String, Set<String>> allResps = new HashMap<>();
            for (var ids : chunksOf(allIds.stream().toList())) {
                var latestRequest = apiClient.getLatestRequest("fiindices", entrySet.getKey())
                        .fields(List.of("id", "workflowType"))
                        .ids(ids)
                        .limit(ids.size())
                        .readTimeout(7000);

                var resp = apiClient.callApi(latestRequest, requestContext.getAuthApikey());
                if (Objects.nonNull(resp) && !resp.isEmpty()) {
                    for (var rspItem : resp) {
                        // A missing workflowType becomes "", and types are lowercased to match the
                        // normalised keys from preProcess.
                        String workflowType = String.valueOf(rspItem.getOrDefault("workflowType", ""));
                        var key = workflowType.toLowerCase();
                        var id = (String) rspItem.get("id");
                        allResps.computeIfAbsent(key, k -> new HashSet<>()).add(id);
                    }
                }
            }

            // keep only ids that match requested workflowType for each tid
            for (var wfwTidTinfo : entrySet.getValue().entrySet()) {
                // empty if no responses
                var matching = allResps.getOrDefault(wfwTidTinfo.getKey(), Collections.emptySet());

                wfwTidTinfo.getValue().values().forEach(t -> {
                    List<String> ids = t.getResolvedIds();
                    if (Objects.nonNull(ids)) {
                        // Copied first because the stored list may not support removal.
                        List<String> mutableIds = new ArrayList<>(ids); // make it mutable
                        mutableIds.retainAll(matching); // retain matching ids
                        t.setResolvedIds(mutableIds); // assign back
                        ids = mutableIds; // update local reference to avoid stale reference
                    }
                    if (Objects.isNull(ids) || ids.isEmpty()) {
                        t.setResolvedId(""); // set resolvedId to empty string if no matching ids
                    }
                });
            }

            // add this entity's resolved tids
            resolvedTids.putAll(entrySet.getValue().values().stream()
                    .flatMap(m -> m.entrySet().stream())
                    .collect(Collectors.toMap(
                            e -> String.valueOf(e.getKey()),
                            Map.Entry::getValue,
                            (a, b) -> a
                    )));

        }
        // Empty when no entity has any resolved ids.
        return resolvedTids;

    }

    /**
     * Splits the list into consecutive views of at most the chunk size, using ceiling division. If
     * the size were 100, 250 ids would give 3 chunks: 0-100, 100-200 and 200-250. An empty list
     * gives no chunks, so no API call is made.
     */
    private List<List<String>> chunksOf(List<String> list) {
        final int n = list.size();
        final int chunks = (n + GlobalConstants.IBOXX_CONSTITUENT_CHUNK_SIZE - 1) / GlobalConstants.IBOXX_CONSTITUENT_CHUNK_SIZE;
        return IntStream.range(0, chunks)
                .mapToObj(c -> {
                    final int from = c * GlobalConstants.IBOXX_CONSTITUENT_CHUNK_SIZE;
                    final int to = Math.min(from + GlobalConstants.IBOXX_CONSTITUENT_CHUNK_SIZE, n);
                    return list.subList(from, to);
                })
                .toList();
    }


}
