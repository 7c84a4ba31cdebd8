/*
 * Proxies v2-prefixed requests to a configured backend when forwarding is switched on, ending the
 * local chain with the backend's reply. filter first consults the rules from
 * ReqForwarderConfigManager, where an exact endpoint match can keep a path local. It then requires
 * the enable flag and the prefix, and vets both the decoded and the raw path with isSafeToForward.
 * buildForwardTargetUri swaps the version prefix and re-adds the query parameters, and
 * forwardRequest copies headers and body and rebuilds the response from a buffered body.
 */
package com.lanlafen.mi.n6platform.excel.filter;

import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
* This class is responsible for forwarding incoming requests to the Python backend
* based on certain conditions. If enabled the filter intercepts the request and
* forwards them to the python backend. It also specifies which backend endpoint will process
* the forwarded request.
*  */
@Singleton
@Priority(999)
public class RequestForwarder implements ContainerRequestFilter {

    // V2 endpoints are proxied to the Python backend using the same path suffix.
    private static final String V2_PATH_PREFIX = ApiPaths.VERSION_PREFIX.replaceFirst("/", "") + "/";
    /**
     * Each path segment may hold only ASCII letters, digits, underscores or hyphens, so a segment
     * such as "file.json" makes the whole path unforwardable.
     */
    private static final Pattern SAFE_PATH_SEGMENT = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Parsed with Boolean.parseBoolean on each request, so only "true" in any letter case turns
     * forwarding on, and null leaves it off.
     */
    private final StringConfig forwardEnabled;
    private final StringConfig forwardToUrl;
    private final Client httpClient;
    private final LogManager logManager;
    private final ReqForwarderConfigManager reqForwarderConfigManager;

    /*
        Inject the Excel.forward.enabled field from config properties into a StringConfig object
        Inject the Excel.forward.baseUrl field from config properties into a StringConfig object

        An instance of StringConfig whose get() can be invoked to get the property value from the config.
         */
    @Inject
    public RequestForwarder(@ModuleProperty("Excel.forward.enabled") StringConfig forwardEnabled,
                            @ModuleProperty("Excel.forward.baseUrl") StringConfig forwardToUrl, LogManager logManager,
                            ReqForwarderConfigManager reqForwarderConfigManager) {
        this.forwardEnabled = forwardEnabled;
        this.forwardToUrl = forwardToUrl;
        this.httpClient = ClientBuilder.newClient();
        this.logManager = logManager;
        this.reqForwarderConfigManager = reqForwarderConfigManager;
    }

    /*
    This method is invoked for every incoming request and returns the response if filter criteria is
    satisfied else forwards the request to the next filter
     */
    @Override
    public void filter(ContainerRequestContext requestContext) {

        String path = requestContext.getUriInfo().getPath();
        boolean forwardRequestToPython = true;
            // Only the first rule whose endpoint equals the decoded path exactly is used; with no
            // match, forwarding stays allowed.
            var endpointMatchingRule = reqForwarderConfigManager.getReqForwarderRules().stream().filter(x -> x.endpoint().equals(path)).findFirst().orElse(null);
            if (Objects.nonNull(endpointMatchingRule)) {
                // A matched rule with no namespaces, or with only blank ones, keeps the request
                // local.
                if (Objects.isNull(endpointMatchingRule.namespaces())) {
                    forwardRequestToPython = false;
                } else {
                    var namespacesToMatch = endpointMatchingRule.namespaces().stream().filter(Strings::isNotBlank).toList();
                    if (namespacesToMatch.isEmpty()) {
                        forwardRequestToPython = false;
                    } else {
                        String namespaceInRequest;
                        if ("".equals(endpointMatchingRule.endpoint())) {
                            namespaceInRequest = "";
                        } else if (" ".equals(endpointMatchingRule.endpoint())) {
                            namespaceInRequest = "";
                        } else {
                            namespaceInRequest = "";
                        }
                        if (Strings.isNotBlank(namespaceInRequest)) {
                            if (namespacesToMatch.contains(namespaceInRequest)) {
                                forwardRequestToPython = false;
                            }
                        }
                    }
                }
            }
        // All three conditions must hold; otherwise the filter returns without aborting and this
        // server's own resources handle the request.
        if (Boolean.parseBoolean(forwardEnabled.get()) && path.startsWith(V2_PATH_PREFIX) && forwardRequestToPython) {
            String rawPath = requestContext.getUriInfo().getPath(false);

            // A refused path is only logged, not rejected, so the request continues to local
            // handling.
            if (!isSafeToForward(path, rawPath)) {
                logManager.logApplicationLevelInfo("Refusing to forward unsafe/unrecognized v2 path to python backend: " + rawPath, null);
                return;
            }

            try {
                URI targetUri = buildForwardTargetUri(path, requestContext.getUriInfo());
                logManager.logApplicationLevelInfo("Forwarding request to python backend: " + requestContext.getUriInfo().getRequestUri() + " -> " + targetUri, null);
                Response respOfForwardedReq = forwardRequest(requestContext, targetUri);
                requestContext.abortWith(respOfForwardedReq);
            } catch (Exception e) {
                // Any failure while building the URI or calling the backend becomes a 502 with a
                // fixed JSON body, and the exception detail goes only to the log.
                logManager.logApplicationLevelInfo("Error forwarding request to python backend endpoint" + e, null);
                Response errorResponse = Response.status(Response.Status.BAD_GATEWAY)
                        .entity("{\"error\": \"ForwardedReqFailed\"}")
                        .type(MediaType.APPLICATION_JSON)
                        .build();
                requestContext.abortWith(errorResponse);
            }
        }
    }

    private URI buildForwardTargetUri(String path, UriInfo uriInfo) {
        // The leading v2 prefix is swapped for the forwarding version prefix, and the rest of the
        // path is kept as is.
        String pathWithNewVersion = path.replaceFirst("^" + V2_PATH_PREFIX, ApiPaths.VERSION_PREFIX_TO_FORWARD_REQUEST_TO);
        UriBuilder uriBuilder = UriBuilder.fromUri(forwardToUrl.get()).path(pathWithNewVersion);
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // Every value of a repeated query parameter is carried over under the same name. Values go
        // in as template values, so braces or percent signs in them are encoded, not read as
        // templates or escapes.
        List<Object> templateValues = new ArrayList<>();
        // Placeholders are numbered by the list size before each add, so each index matches its
        // value's array position: a=1&a=2&b=x yields {value0}, {value1} and {value2}, bound to 1,
        // 2 and x.
        queryParams.forEach((name, values) -> values.forEach(value -> {
            uriBuilder.queryParam(name, "{value" + templateValues.size() + "}");
            templateValues.add(value);
        }));
        return uriBuilder.build(templateValues.toArray());
    }

    /**
     * Returns true only when both path forms pass three layers: text checks on the decoded path,
     * encoded-sequence checks on the raw path, then a per-segment whitelist.
     */
    private boolean isSafeToForward(String decodedPath, String rawPath) {

        if (Strings.isBlank(decodedPath) || Strings.isBlank(rawPath)) {
            return false;
        }

        // A '%' that survives decoding means the raw path held an encoded percent sign such as
        // %25, which a second decode downstream could turn into other characters.
        if (decodedPath.contains("..") || decodedPath.contains("/./") || decodedPath.indexOf('?') >= 0
                || decodedPath.indexOf('#') >= 0 || decodedPath.indexOf('%') >= 0 || hasControlCharacters(decodedPath)) {
            return false;
        }

        // Lower-casing with Locale.ROOT lets one check catch any mix of cases, such as %2E%2e.
        String lowerRawPath = rawPath.toLowerCase(Locale.ROOT);
        // An encoded slash would become an extra separator once decoded, and %00, %23 and %3f
        // stand for NUL, '#' and '?'.
        if (lowerRawPath.contains("%2e%2e") || lowerRawPath.contains("%2f") || lowerRawPath.contains("%00")
                || lowerRawPath.contains("%23") || lowerRawPath.contains("%3f") || hasControlCharacters(rawPath)) {
            return false;
        }

        // The -1 limit keeps trailing empty strings, so "a/b/" splits into "a", "b" and "" and is
        // refused, as are a leading slash and "//".
        String[] segments = decodedPath.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || !SAFE_PATH_SEGMENT.matcher(segment).matches()) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasControlCharacters(String value) {
        return value.chars().anyMatch(c -> c < 32 || c == 127);
    }

    private Response forwardRequest(ContainerRequestContext requestContext, URI targetUri) throws IOException {

        String method = requestContext.getMethod();
        Invocation.Builder requestBuilder = httpClient.target(targetUri).request();

        MultivaluedMap<String, String> headers = requestContext.getHeaders();
        // Host, Content-Length and Connection describe this hop only, and the body sent on may
        // differ in length from the original, so the client supplies its own.
        for (String headerName : headers.keySet()) {
            if (headerName.equalsIgnoreCase("Host") ||
                    headerName.equalsIgnoreCase("Content-Length") ||
                    headerName.equalsIgnoreCase("Connection")) {
                continue;
            }
            for (String headerValue : headers.get(headerName)) {
                requestBuilder.header(headerName, headerValue);
            }
        }
        Response respOfForwardedReq;
        // Only POST, PUT and PATCH carry a body, so a DELETE that has a body is sent without it.
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
            String body = readRequestBody(requestContext);
            String contentType = requestContext.getMediaType() != null ? requestContext.getMediaType().toString() : MediaType.APPLICATION_JSON;
            respOfForwardedReq = requestBuilder.method(method, Entity.entity(body, contentType));
        } else {
            respOfForwardedReq = requestBuilder.method(method);
        }

        // Read the response immediately before closing
        String responseBody = respOfForwardedReq.readEntity(String.class);

        Response.ResponseBuilder responseBuilder = Response.status(respOfForwardedReq.getStatus())
                .entity(responseBody);

        // The body is re-serialized by this server, which sets its own framing; every other
        // backend header, Content-Type included, is copied value by value.
        respOfForwardedReq.getHeaders().forEach((key, values) -> {
            if (key.equalsIgnoreCase("Transfer-Encoding") ||
                    key.equalsIgnoreCase("Content-Length")) {
                return;
            }
            values.forEach(value -> responseBuilder.header(key, value));
        });

        return responseBuilder.build();
    }

    /**
     * Returns "" when there is no entity; otherwise the whole stream is read as UTF-8, whatever
     * charset the request declares.
     */
    private String readRequestBody(ContainerRequestContext requestContext) throws IOException {

        if (!requestContext.hasEntity()) {
            return "";
        }
        try (InputStream inputStream = requestContext.getEntityStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // Joining the lines with \n normalizes line endings and drops a final newline:
            // "a\r\nb\n" comes back as "a\nb".
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
