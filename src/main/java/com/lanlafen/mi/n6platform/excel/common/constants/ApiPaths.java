package com.lanlafen.mi.n6platform.excel.common.constants;

/**
 * This Class contains constants related to URL paths in Excel APIs
 *
 */
public final class ApiPaths {

	public static final String VERSION_PREFIX = "/v2";
	/**
	 * No leading slash but a trailing one, the reverse of VERSION_PREFIX; joins depend on that
	 * shape.
	 */
	public static final String VERSION_PREFIX_TO_FORWARD_REQUEST_TO = "v1/";

	// Excel cache data APIs
	public static final String CONSTITUENTS_RANGE = VERSION_PREFIX + "/constituents_range";
	public static final String DIVIDENDS = VERSION_PREFIX + "/dividends";
	public static final String FIXED_INCOME = VERSION_PREFIX + "/get_fixed_income";
	public static final String NAMESPACE_CURSORS = VERSION_PREFIX + "/get_namespace_cursors";
	public static final String WHITE_LIST_DOMAINS = VERSION_PREFIX + "/get_white_list_domains";
	/**
	 * The only path here with neither the version prefix nor a leading slash.
	 */
	public static final String HEARTBEAT = "heartbeat";

	// Login related APIs
	public static final String LOGIN_BASE = "/v2";
	public static final String BIND = "/bind";
	public static final String LOGOUT = "/logout";

	private ApiPaths() {
	}

}
