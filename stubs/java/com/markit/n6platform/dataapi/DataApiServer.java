// Stand-in for the platform's data API ("Consumer API"): a small server over one JSON data file
// (see README, "Stand-ins"). Every answer is computed from the request and the file.
package com.markit.n6platform.dataapi;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.cloud.secrets.LocalSecrets;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, per namespace of the data file: latest and timeseries rows of an entity, metadata, type
 * metadata, the dictionary with field tags and the stream head. A query parameter that names a
 * field (a dotted path reaches into nested maps; a nested map compares by its id) filters the rows;
 * from/to cover the range field (default asOf); fields and limit shape the answer. Callers log in
 * with credentials of the local secrets file for an API key, or send an access token of the
 * sign-in stand-in.
 *
 * Arguments: port, data file.
 */
public final class DataApiServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> SHAPING_PARAMS = Set.of("fields", "limit", "from", "to", "rangefield",
            "inline", "descending", "groupbyid");

    private final Map<String, Map<String, Object>> namespaces;
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public DataApiServer(File dataFile) throws IOException {
        Map<String, Map<String, Map<String, Object>>> data = JSON.readValue(dataFile, new TypeReference<>() {});
        this.namespaces = data.get("namespaces");
    }

    public static void main(String[] args) throws Exception {
        DataApiServer dataApi = new DataApiServer(new File(args.length > 1 ? args[1] : "stubs/data-api.json"));
        dataApi.start(Integer.parseInt(args[0]));
        System.out.println("Data API stand-in listening on port " + dataApi.server.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object body;
        int status = 200;
        try {
            body = route(exchange);
        } catch (ApiError error) {
            status = error.status;
            body = Map.of("errorCode", error.code, "errorMessage", error.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = Map.of("errorCode", "INTERNAL_ERROR", "errorMessage", String.valueOf(e));
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        if (path.length == 1 && "login".equals(path[0]) && "POST".equals(exchange.getRequestMethod())) {
            return login(JSON.readValue(exchange.getRequestBody(), new TypeReference<Map<String, String>>() {}));
        }
        authorize(exchange.getRequestHeaders().getFirst(RetrievalRequestExecutor.API_KEY_HEADER));
        Map<String, List<String>> params = queryParams(exchange.getRequestURI().getRawQuery());
        return switch (path[0]) {
            case "meta" -> switch (path.length) {
                case 1 -> namespaces.keySet().stream().map(ns -> Map.of("namespace", ns)).toList();
                case 2 -> types(path[1]).stream().map(t -> Map.of("name", t.get("name"), "type", t.get("type"))).toList();
                default -> type(path[1], path[2]).get("fields");
            };
            case "dictionary" -> Map.of("namespace", path[1], "types", types(path[1]));
            case "stream" -> streamHead(path[1]);
            case "latest", "timeseries" -> {
                if (path.length != 3) {
                    throw new ApiError(404, "INVALID_TYPE", "Expected /" + path[0] + "/<namespace>/<entity>");
                }
                yield Map.of(path[0], select("latest".equals(path[0]), path[1], path[2], params));
            }
            default -> throw new ApiError(404, "NOT_FOUND", "No such resource: " + exchange.getRequestURI().getPath());
        };
    }

    private Map<String, String> login(Map<String, String> credentials) {
        boolean known = LocalSecrets.all().values().stream().anyMatch(secret ->
                secret.get("username") != null
                        && secret.get("username").equals(credentials.get("username"))
                        && Objects.equals(secret.get("password"), credentials.get("password")));
        if (!known) {
            throw new ApiError(401, "INVALID_CREDENTIALS", "Unknown username or password");
        }
        String apiKey = UUID.randomUUID().toString();
        issuedKeys.add(apiKey);
        return Map.of("apiKey", apiKey);
    }

    /**
     * An API key this server issued, or an access token that a sign-in client of the secrets file
     * signed.
     */
    private void authorize(String apiKey) {
        if (apiKey != null && issuedKeys.contains(apiKey)) {
            return;
        }
        if (apiKey != null) {
            for (Map<String, Object> secret : LocalSecrets.all().values()) {
                if (secret.get("clientSecret") instanceof String clientSecret) {
                    try {
                        JWT.require(Algorithm.HMAC256(clientSecret)).withIssuer((String) secret.get("issuer"))
                                .withClaim("use", "access").build().verify(apiKey);
                        return;
                    } catch (RuntimeException e) {
                        // not signed by this client
                    }
                }
            }
        }
        throw new ApiError(401, "INVALID_API_KEY", "The API key is missing, unknown or expired");
    }

    private static Map<String, List<String>> queryParams(String rawQuery) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                String name = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> namespace(String ns) {
        Map<String, Object> namespace = namespaces.get(ns);
        if (namespace == null) {
            throw new ApiError(404, "NAMESPACE_DOES_NOT_EXIST", "Namespace " + ns + " does not exist");
        }
        return namespace;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> types(String ns) {
        return (List<Map<String, Object>>) namespace(ns).get("types");
    }

    private Map<String, Object> type(String ns, String name) {
        return types(ns).stream().filter(t -> name.equals(t.get("name"))).findFirst()
                .orElseThrow(() -> new ApiError(404, "INVALID_TYPE", "Namespace " + ns + " has no type " + name));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String ns, String entity) {
        Map<String, List<Map<String, Object>>> rows = (Map<String, List<Map<String, Object>>>) namespace(ns).get("rows");
        return rows.getOrDefault(entity, List.of());
    }

    /**
     * The head of a namespace's stream: its cursor counts the rows of the namespace, and at is the
     * latest asOf among them.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> streamHead(String ns) {
        Map<String, List<Map<String, Object>>> rows = (Map<String, List<Map<String, Object>>>) namespace(ns).get("rows");
        List<Map<String, Object>> all = rows.values().stream().flatMap(List::stream).toList();
        String at = all.stream().map(row -> row.get("asOf")).filter(Objects::nonNull).map(String::valueOf)
                .max(Comparator.comparing(value -> time(value, false))).orElse(null);
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("cursor", all.size());
        head.put("at", at);
        return head;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> select(boolean latest, String ns, String entity, Map<String, List<String>> params) {
        Map<String, Object> type = type(ns, entity);
        if (!"Entity".equals(type.get("type"))) {
            throw new ApiError(400, "INVALID_TYPE", entity + " is not an entity of " + ns);
        }
        Set<String> fieldNames = new HashSet<>();
        ((List<Map<String, Object>>) type.get("fields")).forEach(field -> fieldNames.add((String) field.get("name")));
        Map<String, List<String>> shaping = new LinkedHashMap<>();
        Map<String, List<String>> filters = new LinkedHashMap<>();
        params.forEach((name, values) -> {
            if (SHAPING_PARAMS.contains(name.toLowerCase())) {
                shaping.put(name.toLowerCase(), values);
            } else if (fieldNames.contains(name.split("\\.")[0])) {
                filters.put(name, values);
            } else {
                throw new ApiError(400, "INVALID_PARAMETER", "Unknown parameter " + name + " for " + ns + "/" + entity);
            }
        });
        String rangeField = first(shaping, "rangefield", "asOf");
        Instant from = shaping.containsKey("from") ? parseParamTime(shaping, "from", false) : null;
        Instant to = shaping.containsKey("to") ? parseParamTime(shaping, "to", true) : null;

        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> row : rows(ns, entity)) {
            if (filters.entrySet().stream().allMatch(filter -> matches(valueAt(row, filter.getKey()), filter.getValue()))
                    && inRange(row.get(rangeField), from, to)) {
                matching.add(row);
            }
        }
        Comparator<Map<String, Object>> byRange = Comparator.comparing(row -> time(row.get(rangeField), false),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<Map<String, Object>> selected;
        if (latest) {
            selected = onePerId(matching, byRange, true);
        } else {
            matching.sort(byRange);
            String groupById = first(shaping, "groupbyid", null);
            selected = groupById == null ? matching : onePerId(matching, byRange, "last".equalsIgnoreCase(groupById));
            if (Boolean.parseBoolean(first(shaping, "descending", "false"))) {
                selected = new ArrayList<>(selected.reversed());
            }
        }
        String limit = first(shaping, "limit", null);
        if (limit != null) {
            try {
                selected = selected.subList(0, Math.min(selected.size(), Math.max(0, Integer.parseInt(limit))));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "INVALID_PARAMETER_VALUE", "limit must be a number: " + limit);
            }
        }
        List<String> fields = shaping.getOrDefault("fields", List.of()).stream()
                .flatMap(value -> Arrays.stream(value.split(","))).map(String::trim).toList();
        return selected.stream().map(row -> project(row, fields)).toList();
    }

    /**
     * One row per id, the latest (or earliest) by the range field, in the order the ids first
     * appear.
     */
    private static List<Map<String, Object>> onePerId(List<Map<String, Object>> rows,
                                                      Comparator<Map<String, Object>> byRange, boolean last) {
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            byId.merge(row.get("id"), row, (kept, next) ->
                    (byRange.compare(next, kept) >= 0) == last ? next : kept);
        }
        return new ArrayList<>(byId.values());
    }

    private static Map<String, Object> project(Map<String, Object> row, List<String> fields) {
        Map<String, Object> copy = JSON.convertValue(row, new TypeReference<LinkedHashMap<String, Object>>() {});
        if (!fields.isEmpty()) {
            copy.keySet().removeIf(key -> !"id".equals(key)
                    && fields.stream().noneMatch(field -> field.equals(key) || field.startsWith(key + ".")));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object valueAt(Map<String, Object> row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }

    private static boolean matches(Object value, List<String> wanted) {
        if (value instanceof Map<?, ?> map) {
            value = map.get("id");
        }
        return value != null && wanted.contains(String.valueOf(value));
    }

    private static boolean inRange(Object value, Instant from, Instant to) {
        if (from == null && to == null) {
            return true;
        }
        Instant time = time(value, false);
        return time != null && (from == null || !time.isBefore(from)) && (to == null || !time.isAfter(to));
    }

    private static String first(Map<String, List<String>> params, String name, String otherwise) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? otherwise : values.getFirst();
    }

    private static Instant parseParamTime(Map<String, List<String>> params, String name, boolean endOfDay) {
        String value = first(params, name, null);
        Instant time = time(value, endOfDay);
        if (time == null) {
            throw new ApiError(400, "INVALID_PARAMETER_VALUE", name + " is not a date or time: " + value);
        }
        return time;
    }

    /**
     * An ISO instant, or a date (with or without a trailing Z) taken as the start of that day in
     * UTC, or its last moment when endOfDay; null when the value is neither.
     */
    private static Instant time(Object value, boolean endOfDay) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}Z?")) {
                LocalDate date = LocalDate.parse(text.substring(0, 10));
                return endOfDay ? date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusNanos(1)
                        : date.atStartOfDay(ZoneOffset.UTC).toInstant();
            }
            return Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class ApiError extends RuntimeException {
        private final int status;
        private final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
