/*
 * Serves cursor requests: it lowercases and deduplicates the requested namespaces, keeps only
 * those present in the metadata dictionary cached in Redis, and reads their cursors from Redis.
 * Each cursor is the stored text before its first "@", with "0" when the key is missing. Any
 * namespace whose cursor is "0" is then written back as "0" with a TTL. The static cursor reader
 * is also used by the fixed-income handler.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.jobs.metadatadict.MetaDataDictUpdater;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.incoming.NamespaceCursorRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// Handler for get namespace cursor request
@Singleton
public class GetLastCursorHandler extends HandlerBase {

    private final LogManager logManager;


    @Inject
    public GetLastCursorHandler(LogManager logManager, RedisCacheManger redisCacheManger, ApiClient apiClient) {
        super(redisCacheManger, apiClient);
        this.logManager = logManager;
    }

    @Override
    protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception {
        // Any failure below, including a missing or unparsable metadata entry, is logged and
        // rethrown as ExcelBaseException.
        requestContext.setRequestType("get_last_namespace_cursor");
        try {

            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml yml = new Yaml(options);

            // get latest metadata fields for each namespace
            String existingNameSpaceToEntityFieldJson = redisCacheManger.getValue(MetaDataDictUpdater.META_DATA_DICT_KEY);
            // The top-level keys of the loaded document are the namespaces treated as existing.
            Map<String, Map<String, Object>> metadataDict = yml.load(existingNameSpaceToEntityFieldJson);

            // intersection of the user requested namespaces and the namespaces present in the latest metadata
            List<String> namespaces = ((NamespaceCursorRequest) requestBody)
                    .getNamespaces()
                    .stream().map(String::trim).map(String::toLowerCase).distinct().collect(Collectors.toCollection(ArrayList::new));
            // The list is built as an ArrayList because retainAll needs a mutable list; requested
            // namespaces absent from the metadata are dropped silently.
            namespaces.retainAll(metadataDict.keySet());

            // get last saved cursor from redis cache
            Map<String, Object> result = getLastCursorFromRedis(namespaces, redisCacheManger);

            // add prev non-existent namespace cursors to redis with ttl 24h
            addNonexistentToRedis(result);

            return result;
        } catch (Exception ex) {
            logManager.logApplicationError(ExcelAddinFormulae.OTHER, "Unable to extract namespace cursors", ex, null);
            throw new ExcelBaseException("unable to extract namespace cursors ", ex);
        }
    }

    /**
     * Requires namespaces without duplicates, since Collectors.toMap throws on a repeated key. It
     * also relies on getValues returning one value per key in key order, because values are paired
     * with namespaces by index.
     */
    public static Map<String, Object> getLastCursorFromRedis(List<String> namespaces, RedisCacheManger redisCacheManger) {
        List<String> nssWithPrefix = namespaces
                .stream()
                .map(ns -> GlobalConstants.NAMESPACE_CURSOR_PREFIX + ns)
                .toList();
        List<String> cursorsRaw = redisCacheManger.getValues(nssWithPrefix);
        List<String> cursors = cursorsRaw.stream().map(x -> {
            if (Objects.nonNull(x)) {
                // Only the text before the first "@" is the cursor; for "abc@def" the cursor is
                // "abc".
                return x.split("@")[0];
            } else {
                // Missing keys read as "0", which addNonexistentToRedis later treats as absent.
                return "0";
            }
        }).toList();

        return IntStream.range(0, namespaces.size()).boxed().collect(Collectors.toMap(namespaces::get, cursors::get));
    }

    public void addNonexistentToRedis(Map<String, Object> nsCursor) {
        List<String> nsList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : nsCursor.entrySet()) {
            String ns = entry.getKey();
            String cursor = (String) entry.getValue();

            // A stored value whose part before "@" is "0" also matches, so it is rewritten as a
            // bare "0" with the TTL.
            if (cursor.equals("0")) {
                redisCacheManger.setValueWithTtl(GlobalConstants.NAMESPACE_CURSOR_PREFIX + ns, GlobalConstants.NS_CURSOR_UPDATER_TTL, "0");
                nsList.add(ns);
            }
        }

        if (!nsList.isEmpty()) {
            logManager.logApplicationLevelInfo("namespace cursor added " + nsList + " because it does not exist or is empty", null);
        }

    }
}
