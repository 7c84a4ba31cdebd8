/*
 * Captures, from a Jetty Request, the API-key header, the session header and a fixed set of other
 * headers, then holds request details that handlers set later plus a free-form data map. The
 * constructor fills mapOfHttpFields before reading the session and API-key headers into their own
 * fields, and toLogInfo flattens whatever is non-null into a map for logging.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Request;

public class RequestContext {

    /**
     * These constants are header names, looked up by name in the request's HttpFields by the
     * constructor and by populateRequestHeaders.
     */
    public static final String SID_ATTRIBUTE_NAME = "X-IHSMEX6-Authorization";

    public static final String VERSION_ATTRIBUTE_NAME = "X-IHSMEX6-Version";

    public static final String FLAGS_ATTRIBUTE_NAME = "X-IHSMEX6-Flags";

    public static final String TZ_OFFSET_ATTRIBUTE_NAME = "X-IHSMEX6-TzOffset";

    public static final String ACCEPT_ATTRIBUTE_NAME = "Accept";

    public static final String ENCODING_ATTRIBUTE_NAME = "Accept-Encoding";

    public static final String AUTH_API_KEY_ATTRIBUTE_NAME = "X-IHSMEX6-AuthApikey";

    public static final String USER_AGENT_ATTRIBUTE_NAME = "User-Agent";

    public static final String CONTENT_TYPE_ATTRIBUTE_NAME = "Content-Type";

    public static final String HOST_ATTRIBUTE_NAME = "Host";

    public static final String CONTENT_LENGTH_ATTRIBUTE_NAME = "Content-Length";

    public static final String REFRESH_TOKEN_ATTRIBUTE_NAME = "X-IHSMEX6-REFTOKEN";

    public static final String ID_TOKEN_ATTRIBUTE_NAME = "X-IHSMEX6-IDTOKEN";

    public static final String USER_ATTRIBUTE_NAME = "X-IHSMEX6-USER";

    @Getter
    private final String sid;

    /**
     * Keyed by the header-name constants; a header absent from the request is still stored, with
     * the null that HttpFields.get returns, because HashMap accepts null values.
     */
    @Getter
    private final Map<String, Object> mapOfHttpFields = new HashMap<>();

    @Getter
    @Setter
    private String authApikey;

    @Getter
    @Setter
    private String requestType;

    @Getter
    @Setter
    private List<String> identifiers;

    @Getter
    @Setter
    private String namespace;

    /**
     * Starts empty for every context and grows only through addToRequestDataMap; toLogInfo
     * includes it only once it holds at least one entry.
     */
    @Getter
    private final Map<String, Object> requestDataMap;

    public RequestContext(Request request) {
        populateRequestHeaders(request.getHeaders());
        this.sid = request.getHeaders().get(SID_ATTRIBUTE_NAME);
        this.authApikey = request.getHeaders().get(AUTH_API_KEY_ATTRIBUTE_NAME);
        this.requestDataMap = new HashMap<>();
    }

    /**
     * A repeated key replaces the earlier value, as with any HashMap put.
     */
    public void addToRequestDataMap(String key, Object value) {
        this.requestDataMap.put(key, value);
    }

    /**
     * Builds a fresh context on every call, so values set on one returned instance are not seen by
     * another built from the same request.
     */
    public static RequestContext fetchFromRequest(Request request) {
        return new RequestContext(request);
    }

    /**
     * Only non-null values are copied, so a log entry omits missing headers and unset fields
     * instead of showing nulls; user, clientVersion and userAgent come from the header snapshot
     * taken at construction, not from the live request.
     */
    public Map<String, Object> toLogInfo() {
        Map<String, Object> info = new HashMap<>();

        putIfPresent(info, "requestType", this.requestType);
        putIfPresent(info, "identifiers", this.identifiers);
        putIfPresent(info, "namespace", this.namespace);
        if (Objects.nonNull(this.requestDataMap) && !this.requestDataMap.isEmpty()) {
            info.put("requestDataMap", this.requestDataMap);
        }
        putIfPresent(info, "sid", this.sid);
        putIfPresent(info, "user", mapOfHttpFields.get(USER_ATTRIBUTE_NAME));
        putIfPresent(info, "clientVersion", mapOfHttpFields.get(VERSION_ATTRIBUTE_NAME));
        putIfPresent(info, "userAgent", mapOfHttpFields.get(USER_AGENT_ATTRIBUTE_NAME));

        return info;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (Objects.nonNull(value)) {
            map.put(key, value);
        }
    }

    /**
     * Stores one entry per listed header, twelve in all; the session and API-key headers are not
     * copied here and live only in their own fields.
     */
    private void populateRequestHeaders(HttpFields headers) {
        mapOfHttpFields.put(VERSION_ATTRIBUTE_NAME, headers.get(VERSION_ATTRIBUTE_NAME));
        mapOfHttpFields.put(FLAGS_ATTRIBUTE_NAME, headers.get(FLAGS_ATTRIBUTE_NAME));
        mapOfHttpFields.put(TZ_OFFSET_ATTRIBUTE_NAME, headers.get(TZ_OFFSET_ATTRIBUTE_NAME));
        mapOfHttpFields.put(ACCEPT_ATTRIBUTE_NAME, headers.get(ACCEPT_ATTRIBUTE_NAME));
        mapOfHttpFields.put(ENCODING_ATTRIBUTE_NAME, headers.get(ENCODING_ATTRIBUTE_NAME));
        mapOfHttpFields.put(USER_AGENT_ATTRIBUTE_NAME, headers.get(USER_AGENT_ATTRIBUTE_NAME));
        mapOfHttpFields.put(CONTENT_TYPE_ATTRIBUTE_NAME, headers.get(CONTENT_TYPE_ATTRIBUTE_NAME));
        mapOfHttpFields.put(HOST_ATTRIBUTE_NAME, headers.get(HOST_ATTRIBUTE_NAME));
        mapOfHttpFields.put(CONTENT_LENGTH_ATTRIBUTE_NAME, headers.get(CONTENT_LENGTH_ATTRIBUTE_NAME));
        mapOfHttpFields.put(REFRESH_TOKEN_ATTRIBUTE_NAME, headers.get(REFRESH_TOKEN_ATTRIBUTE_NAME));
        mapOfHttpFields.put(ID_TOKEN_ATTRIBUTE_NAME, headers.get(ID_TOKEN_ATTRIBUTE_NAME));
        mapOfHttpFields.put(USER_ATTRIBUTE_NAME, headers.get(USER_ATTRIBUTE_NAME));
    }
}
