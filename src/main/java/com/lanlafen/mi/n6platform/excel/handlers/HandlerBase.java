package com.lanlafen.mi.n6platform.excel.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.FieldNotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.FormulaNotSupportedException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidApiKeyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidParamsException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.LimitExceededException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamTimeoutException;
import com.lanlafen.mi.n6platform.excel.common.utils.FieldExtractor;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for request handlers. Subclasses put their work in doHandle; handle turns any failure into
 * the first known exception type found in its cause chain.
 */
@Singleton
public abstract class HandlerBase implements Handler {

    private final String dictionaryFieldsCaseMapper = "_dicts_def";
    protected final RedisCacheManger redisCacheManger;
    protected final ObjectMapper objectMapper;
    protected final ApiClient apiClient;

    public HandlerBase(RedisCacheManger redisCacheManger, ApiClient apiClient) {
        this.redisCacheManger = redisCacheManger;
        this.apiClient = apiClient;
        objectMapper = new ObjectMapper();
    }

    /**
     * Final, so every handler gets the same unwrapping. A known exception buried inside wrapper
     * exceptions still reaches the caller as its own type.
     */
    @Override
    public final Map<String, Object> handle(Object requestBody, RequestContext requestContext) throws Exception {
        try {
            return doHandle(requestBody, requestContext);
        } catch (Exception e) {
            throw surfaceKnownException(e);
        }
    }

    protected abstract Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception;

    /**
     * Walks the cause chain (cycle-safe) and returns the first instance of a known exception type,
     * or the original exception if none is found.
     */
    private static Exception surfaceKnownException(Exception e) {
        // The set compares by identity, so a cause chain that loops back on itself ends the walk
        // instead of spinning forever.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = e;
        while (Objects.nonNull(current) && visited.add(current)) {
            if (isMappedSpecially(current)) {
                return (Exception) current;
            }
            current = current.getCause();
        }
        // No known type anywhere in the chain: the original top-level exception is rethrown
        // unchanged.
        return e;
    }

    private static boolean isMappedSpecially(Throwable t) {
        return t instanceof InvalidApiKeyException
            || t instanceof InvalidParamsException
            || t instanceof InvalidInputException
            || t instanceof LimitExceededException
            || t instanceof NotEntitledException
            || t instanceof FieldNotEntitledException
            || t instanceof FormulaNotSupportedException
            || t instanceof UpstreamTimeoutException;
    }

    @Override
    public void validateInput(Object requestBody, RequestContext requestContext) {

    }

    @Override
    public void populateInput(Object requestBody, RequestContext requestContext) {

    }

    /**
     * Splits at the first dot only. "Close.USD.x" gives field "Close" and extra query "USD.x";
     * "Close" gives extra query "".
     */
    public Object getFieldFromNestedMap(Map<String, Object> dataMap, String fieldWithoutEntity, TopicInfo topicInfo,
        RequestContext requestContext) {
        String[] fieldParts = fieldWithoutEntity.split("\\.");
        String field = fieldParts[0];
        String extraQuery = fieldParts.length > 1 ?
            String.join(".", Arrays.copyOfRange(fieldParts, 1, fieldParts.length)) : "";
        FieldExtractor fieldExtractor = new FieldExtractor(dataMap, requestContext);
        return fieldExtractor.getFieldAndExtraQueryFromNestedMap(field, extraQuery, topicInfo, false, false);
    }

    /**
     * Returns {entity, field, extraQuery}. "Close" with an unmapped namespace gives
     * {"Price","Close",""}, and "Price.Close.USD.x" gives {"Price","Close","USD.x"}. namespace
     * must be non-null when the field has no dot.
     */
    public String[] mapFieldAsEntityFieldExtraQuery(String field, String namespace) {
        String[] fieldAndExtraQuery = field.split("\\.");
        // Default entity to Price

        if (fieldAndExtraQuery.length == 1) {
            String entity = GlobalConstants.DEFAULT_ENTITY_MAP.get(namespace.toLowerCase());
            entity = Objects.isNull(entity) ? GlobalConstants.DEFAULT_ENTITY_FALLBACK : entity;
            return new String[]{entity, field, ""};
        }

        if (fieldAndExtraQuery.length == 2) {
            return new String[]{fieldAndExtraQuery[0], fieldAndExtraQuery[1], ""};
        }
        return new String[]{fieldAndExtraQuery[0], fieldAndExtraQuery[1],
            String.join(".", Arrays.copyOfRange(fieldAndExtraQuery, 2, fieldAndExtraQuery.length))};
    }

    /**
     * Validates the field names in given tinfo objects with correct field names lowercase mapping fetched via Redis.
     * Replaces any field names with correct case sensitive.
     * This will mark fields with invalid field as skip with `true`
     * and user provider field names replaced with correct api names.
     *
     * @param tinfos List of topic info array from request context object.
     */
    public void validateTinfosAndMakeThemCaseSensitive(List<TopicInfo> tinfos) {
        // Tinfos that build the same key share one index list, so each distinct key is looked up
        // only once.
        Map<String, List<Integer>> nefxToIndexesMap = new HashMap<>(); // NEFX here is short for Namespace Entity Field with Extra query
        Pattern alphaNumPattern = Pattern.compile("^[A-Za-z0-9]+$");

        for (int index = 0; index < tinfos.size(); index++) {
            TopicInfo tinfo = tinfos.get(index);
            // Entries missing namespace, entity or field are left untouched, including their skip
            // flag.
            if (tinfo != null && tinfo.getNamespace() != null
                && tinfo.getEntity() != null && tinfo.getField() != null) {
                // First set skip as `true`.
                tinfo.setSkip(true);

                // A plain alphanumeric extra query without dots is treated as static and included in the key.
                if (tinfo.getExtraQuery() != null && !tinfo.getExtraQuery().contains(".")
                    && alphaNumPattern.matcher(tinfo.getExtraQuery()).matches()) {
                    // Example key: "ns price close usd".
                    String key = String.join(" ", tinfo.getNamespace().toLowerCase(), tinfo.getEntity().toLowerCase(),
                        tinfo.getField().toLowerCase(), tinfo.getExtraQuery().toLowerCase());

                    nefxToIndexesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(index);
                }
                // A dotted extra query whose first segment is alphanumeric contributes only that segment to the key.
                else if (tinfo.getExtraQuery() != null && tinfo.getExtraQuery().contains(".")
                && alphaNumPattern.matcher(tinfo.getExtraQuery().split("\\.")[0]).matches()) {
                    // Extra query "USD.x" keys as "... usd". A 4-part mapped value later replaces
                    // the whole extra query with that single segment.
                    String key = String.join(" ", tinfo.getNamespace().toLowerCase(), tinfo.getEntity().toLowerCase(),
                        tinfo.getField().toLowerCase(), tinfo.getExtraQuery().split("\\.")[0].toLowerCase());

                    nefxToIndexesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(index);
                }
                // Any other extra query is ignored and the key uses namespace, entity and field only.
                else {
                    // Covers a null extra query and ones like "a-b".
                    String key = String.join(" ", tinfo.getNamespace().toLowerCase(), tinfo.getEntity().toLowerCase(),
                        tinfo.getField().toLowerCase());

                    nefxToIndexesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(index);
                }
            }
        }
        // One batched Redis lookup for all distinct keys.
        List<String> spaceSeparatedLowercaseFields = new ArrayList<>(nefxToIndexesMap.keySet());
        Map<String, String> userToApiFieldMapping = lowerCaseToCorrectCaseMapping(spaceSeparatedLowercaseFields);

        for (String userProvidedField : spaceSeparatedLowercaseFields) {
            String caseSensitiveApiField = userToApiFieldMapping.get(userProvidedField);
            // Unmatched keys leave their tinfos with skip = true.
            if (Strings.isBlank(caseSensitiveApiField)) {
                // This means there was no match and we skip it and move to next iteration.
                continue;
            }
            List<Integer> idxsOfTinfo = nefxToIndexesMap.get(userProvidedField);
            if (idxsOfTinfo != null && !idxsOfTinfo.isEmpty()) {
                String[] parts = caseSensitiveApiField.split(" ");
                for (Integer index : idxsOfTinfo) {
                    TopicInfo tinfo = tinfos.get(index);
                    tinfo.setSkip(false); // This means skip is false if field is valid
                    // A 3-part value rewrites namespace, entity and field, and a 4-part value also
                    // rewrites the extra query. Any other part count clears skip but keeps the
                    // names as given.
                    if (parts.length == 3) {
                        tinfo.setNamespace(parts[0]);
                        tinfo.setEntity(parts[1]);
                        tinfo.setField(parts[2]);
                    } else if (parts.length == 4) {
                        tinfo.setNamespace(parts[0]);
                        tinfo.setEntity(parts[1]);
                        tinfo.setField(parts[2]);
                        tinfo.setExtraQuery(parts[3]);
                    }
                }
            }
        }
    }

    /**
     * Validates the field names in given fields array with correct field names lowercase mapping fetched via Redis.
     * Replaces any field names with correct case sensitive.
     * This will return a list with user provided field names replaced with correct api names.
     *
     * @param ns : The namespace to be use to construct map key.
     * @param entity: The key is entity to be used in adding space separated entity name between namespace and field.
     * @param apiFields: The array of string to which correct case sensitive is to be added.
     * @return String list with correct case sensitive.
     */
    public List<String> validateFieldsAndMakeCaseSensitive(String ns, String entity, List<String> apiFields) {
        // A blank ns or entity returns an empty list, not one entry per field.
        if (StringUtils.isBlank(ns) || StringUtils.isBlank(entity)) {
            return Collections.emptyList();
        }

        List<String> fieldsToSpaceSeparatedLowercaseNEF = new ArrayList<>();
        for (String field : apiFields) {
            String[] fieldAndExtraQuery = field.split("\\.");
            if (fieldAndExtraQuery.length == 1) {
                fieldsToSpaceSeparatedLowercaseNEF.add(String.join(" ", ns.toLowerCase(), entity.toLowerCase(), field.toLowerCase()));
            } else {
                // Only the last two segments count. "a.b.c.d" keys as "ns entity c d", and
                // "Close.USD" as "ns entity close usd".
                String lastTwoElements = field;
                if (fieldAndExtraQuery.length > 2) {
                    lastTwoElements = String.join(".",
                            Arrays.copyOfRange(fieldAndExtraQuery, fieldAndExtraQuery.length - 2, fieldAndExtraQuery.length));
                }
                String[] lastTwoElementsSplit = lastTwoElements.split("\\.");
                fieldsToSpaceSeparatedLowercaseNEF.add(String.join(" ",
                    ns.toLowerCase(), entity.toLowerCase(), lastTwoElementsSplit[0].toLowerCase(),
                    lastTwoElementsSplit[1].toLowerCase()));
            }
        }
        Map<String, String> returnedMap = lowerCaseToCorrectCaseMapping(fieldsToSpaceSeparatedLowercaseNEF);
        List<String> listToReturn = new ArrayList<>();
        // The result matches the input's order and length. Unmatched fields come back as null.
        for (String key: fieldsToSpaceSeparatedLowercaseNEF) {
            listToReturn.add(returnedMap.get(key));
        }
        return listToReturn;
    }

    public Map<String, String> lowerCaseToCorrectCaseMapping(List<String> apiFields) {
        // Null or empty input returns without calling Redis.
        if (Objects.isNull(apiFields) || apiFields.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            List<String> correctApiFields = this.redisCacheManger
                    .getMultipleValuesFromMap(dictionaryFieldsCaseMapper, apiFields);

            // Keep the user provided lowercase name as key, paired with the value returned at the same position.
            LinkedHashMap<String, String> result = new LinkedHashMap<>();

            // Replies are paired with keys by position. If the reply is shorter, the remaining
            // keys map to null. Duplicate keys collapse into one entry.
            for (int i = 0; i < apiFields.size(); i++) {
                // Check if correct api fields list has correct size before matching
                result.put(apiFields.get(i), correctApiFields.size() > i ? correctApiFields.get(i) : null);
            }
            return result;
        }  catch (Exception e) {
            // The Redis failure is kept as the cause, so handle can still surface a known type
            // beneath it.
            throw new ExcelBaseException(
                    "Could not fetch data from Redis for field: " + dictionaryFieldsCaseMapper + " and values:" + apiFields, e);
        }
    }

    /**
     * Spaces are stripped and commas act like semicolons. "a: 1, b:2;c" gives {a=1, b=2}. A piece
     * without exactly one colon is dropped. A repeated key makes Collectors.toMap throw
     * IllegalStateException.
     */
    public Map<String, String> kvparamsToMap(String kvparams) {
        if (Objects.isNull(kvparams) || StringUtils.isBlank(kvparams)) {
            return Collections.emptyMap();
        }

        kvparams = kvparams.replaceAll(" ", "").replaceAll(",", ";");

        return Arrays.stream(StringUtils.split(kvparams, ';'))
                .map(s -> s.split(":"))
                .filter(pair -> pair.length == 2)
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
    }

    public long fetchCurrentTimeMinusTenSeconds() {
        // Epoch seconds, not milliseconds.
        return (System.currentTimeMillis() / 1000) - 10;
    }

    /**
     * Integer and Long values are copied. Numeric strings are parsed, and unparsable strings
     * become 0. Any other value type, including null, is left out.
     */
    public static Map<String, Long> getStringLongMap(Map<String, Object> result) {
        Map<String, Long> output = new HashMap<>();
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                output.put(entry.getKey(), ((Integer) value).longValue());
            } else if (value instanceof Long) {
                output.put(entry.getKey(), (Long) value);
            } else if (value instanceof String) {
                try {
                    output.put(entry.getKey(), Long.parseLong((String) value));
                } catch (NumberFormatException e) {
                    output.put(entry.getKey(), 0L);
                }
            }
        }
        return output;
    }
}
