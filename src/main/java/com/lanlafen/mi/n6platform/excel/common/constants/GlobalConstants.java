/*
 * Holds the add-in's shared constants: Redis key names, placeholder strings, size and timeout
 * limits, and per-namespace tables keyed by lowercase namespace names or namespace/entity pairs.
 * Every field is implicitly public static final and is built once, when the interface is first
 * initialized, so a bad table entry such as a duplicate key makes that initialization fail for
 * every class that uses the interface. The three static methods each rebuild their table on every
 * call. Two of them lowercase the namespace and entity and join them with a slash before the
 * lookup, so callers may pass either in any case.
 */
package com.lanlafen.mi.n6platform.excel.common.constants;

import com.markit.n6platform.server.core.config.types.BooleanConfig;
import com.markit.n6platform.server.core.config.types.DurationConfig;
import com.markit.n6platform.server.core.config.types.IntegerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface GlobalConstants {
	// excel request and namespace cursor etc
	String EXCEL_LOOKUP_USER_SID = "e6_lookup_unique_id";
	String FEDERATED_DOMAINS_REDIS_KEY = "whitelistedFederatedDomains";
	String NAMESPACE_CURSOR_PREFIX = "_ns_cursor_"; // key prefix for maintaining namespace cursor in redis
	long NS_CURSOR_UPDATER_TTL = 86_400L; // ttl for hashkey where namespace cursor wil be present
	String API_KEYS_HASHMAP_NAME = "_apk";	// aetting cui api key name
	String OKTA_CLIENT_ID = "_okta_client_id_";

	// misc
	String HYPHEN = "-";
	String MODULE_PKG_NAME = "exceladdin";
	/**
	 * 1899-12-30 is the zero point of the OLE Automation date scale, so a date serial of 0
	 * converts to this day; the trailing Z is the ISO 8601 marker for UTC.
	 */
	String NULL_DATE_STRING = "1899-12-30Z"; // old-excel supported date format
	
	// constituents
	Integer IBOXX_CONSTITUENT_CHUNK_SIZE = 650;
	Integer CONSTITUENTS_MAX_LIMIT = 8000;
	/*
	 * Maximum data points that can be sent to n6 in one request. Total datapoints =
	 * resolved datapoints + requested fields
	 */
	Integer MAX_DATA_POINTS_CONSTITUENTS = 80000;
	String CONSTITUENTS_DEFAULT_TENOR = "5Y";
	/**
	 * contains on this and the other List.of lists uses equals, so it is case-sensitive against
	 * these lowercase entries, and contains(null) throws NullPointerException instead of returning
	 * false; List.of also rejects null elements when the interface initializes.
	 */
	List<String> NAMESPACES_WHICH_ALLOW_KVPARAMS = List.of("fiindices", "parsingm");

	// Batch namespaces is used to upper case certain fields in redis-ddj[done on
	// json level] in constituents. This is only done for batch namespaces
	List<String> BATCH_UPPER_NS = List.of("brd", "csbpd", "csbpi", "mbpd", "sppd", "sprd", "spindices", "mmpd", "cdspd",
			"cdslp", "cdssc", "ciop", "cipd", "cilp","citpd", "fiindices", "mlpd", "mllp", "parsingm", "pmi");

	List<String> KVPARAM_RESOLVER_WORKFLOW_TYPE_ALLOWED_TYPES = List.of("calculation", "rebalancing", "preview",
			"forward");

	String KVPARAMS_NOT_ALLOWED_PLACEHOLDER = "#kvParamsNotAllowed";
	String NAMESPACE_NOT_SUPPORTED_PLACEHOLDER = "> Namespace not supported <";
	String INDEX_NOT_FOUND_PLACEHOLDER = "> Index not found <";
	String EMPTY_PLACEHOLDER = "> EMPTY <";
	String FIELD_NOT_FOUND_PLACEHOLDER = "";

	// Historical Related constants
	String HISTORY_DATETIME_FIELD = "_sortabledt";

	String _PSEUDO_FIXED_INCOME = "_pseudo_fi";

	/**
	 * Scaling by the CDS_MULTIPLY_FACTOR table that follows turns a price of 0.985 into 98.5
	 * (times 100) and a parspread of 0.0125 into 125 (times 10000). That table and
	 * CDS_SPECIAL_RESOLVE_MAPPING use Map.of, which takes at most ten pairs and throws
	 * IllegalArgumentException on a repeated key, so growing either one past ten pairs needs
	 * Map.ofEntries.
	 */
	List<String> CDS_MULTIPLIABLE_NAMESPACE = List.of("cdspd", "cdslp", "cipd", "cilp");

	// Multiplable namespaces will have this factor across all entities
	Map<String, Integer> CDS_MULTIPLY_FACTOR = Map.of("price", 100, "upfront", 100, "modelprice", 100, "conventionalspread", 10000,
			"parspread", 10000, "modelspread", 10000);

	// stratergy for namespace ns1 can be added as : stratergy = [ns1]/[uiname] if
	// ns1 has no resolution stratergy
	Map<String, String> CDS_SPECIAL_RESOLVE_MAPPING = Map.of("cdslp/Curve", ".+\\\\.+\\\\.+\\\\.+\\\\.*\\\\([0-9]{1,5})",
			"cdspd/Curve", ".+\\\\.+\\\\.+\\\\.+\\\\.*\\\\([0-9]{1,5})", "cdssc/SectorCurve", "(.+\\\\.+)\\\\(.+)\\\\(.*)",
			"citpd/Price", "(.+)\\\\(\\d+\\.\\d+)\\\\(\\d+\\.\\d+)");

	// Dividends
	Integer DIVIDEND_MAX_ROWS = 10000;
	Integer MAX_DIVIDENDS_STOCK_LIMIT = 400;

	// timeouts
	Integer N6_DEFAULT_TIMEOUT = 4500;
	Integer N6_FIXED_INCOME_TIMEOUT = 10000;
	Integer N6_CONSTITUENTS_REQUEST_TIMEOUT = 15000;

	// Health checker
	BooleanConfig ENABLE_CHECKS = new BooleanConfig(true);
	/**
	 * Each config object is one instance created at interface initialization, so every class
	 * reading these constants gets the same object; CHECK_PERIOD is 15 minutes.
	 */
	DurationConfig CHECK_PERIOD = new DurationConfig(15L, TimeUnit.MINUTES);
	IntegerConfig FAILURE_CRITICAL_THRESHOLD = new IntegerConfig(2);

	// Default entity used when no entity is found for the current namespace
	String DEFAULT_ENTITY_FALLBACK = "Price";

	/**
	 * Collectors.toMap throws IllegalStateException on a repeated key, which fails initialization
	 * of the whole interface, and it promises nothing about the returned map's mutability. Keys
	 * are lowercase namespaces, so getOrDefault("cdssc", DEFAULT_ENTITY_FALLBACK) would give
	 * SectorCurve, while an unlisted or upper-case name such as CDSSC falls back to Price.
	 */
	Map<String, String> DEFAULT_ENTITY_MAP = Stream.of(new String[][] { { "brd", "Instrument" },
			{ "carbonindex", "IndexLevel" }, { "cdsbi", "Index" }, { "cdslp", "Curve" }, { "cdspd", "Curve" },
			{ "cdssc", "SectorCurve" }, { "cilp", "Curve" }, { "cipd", "Curve" }, { "citpd", "Price" },
			{ "csbsc", "SectorCurve" }, { "csbic", "Curve" }, { "exchangedata", "Price" }, { "fiindices", "Index" },
			{ "liqnav", "LiqNav" }, { "lsc", "SectorCurve" }, { "msrb", "Trade" }, { "parsing", "Quote" },
			{ "pmi", "Observation" }, { "redc", "AnnaIsin" }, { "redent", "Entity" }, { "redi", "AnnaIsin" },
			{ "redidx", "Index" }, { "redpairs", "Pairs" }, { "sprd", "Instrument" }, })
			.collect(Collectors.toMap(data -> data[0], data -> data[1]));

	/**
	 * Codes are compared exactly and case-sensitively; contains scans the list in order, and a
	 * null argument throws NullPointerException.
	 */
	List<String> IHSMFI_ALLOWED_BATCHES = List.of("N0000", "L0000", "S0000", "N0100", "L0100", "S0100", "N0200",
			"L0200", "S0200", "N0300", "L0300", "S0300", "N0400", "L0400", "S0400", "N0500", "L0500", "S0500", "L0600",
			"S0600", "N0600", "L0700", "S0700", "N0700", "L0800", "S0800", "GS0800", "N0800", "L0900", "GL0900",
			"S0900", "GS0900", "N0900", "NT1", "LT1", "N1000", "ST1", "L1000", "GL1000", "S1000", "GS1000", "N1100",
			"L1100", "GL1100", "S1100", "GS1100", "N1200", "GN1200", "L1200", "GL1200", "S1200", "GS1200", "N1300",
			"GN1300", "L1300", "GL1300", "S1300", "GS1300", "N1400", "GN1400", "L1400", "GL1400", "S1400", "GS1400",
			"N1500", "GN1500", "L1500", "GL1500", "S1500", "GS1500", "N1600", "GN1600", "L1600", "GL1600", "S1600",
			"GS1600", "GN1700", "L1700", "S1700", "N1700", "L1800", "S1800", "N1800", "GN1800", "L1900", "S1900",
			"N1900", "GN1900", "N2000", "L2000", "S2000", "N2100", "L2100", "S2100", "N2200", "L2200", "S2200",
			"N2300", "L2300", "S2300");

	/**
	 * Return map of curve based namespace with their value.
	 *
	 * @return Map of namespace available in ihsmtimeseries
	 */
	static Map<String, Map<String, String>> getCurveAndTenorFields() {
		// Both the outer map and each inner map are new on every call, so a caller can change its
		// result without affecting other callers. Every inner map has the same four keys: fields
		// holds comma-separated field names without spaces, timeInDecimalField and timeField each
		// hold one field name, and mnemonicRegex holds a pattern or null.
		Map<String, Map<String, String>> curveSortableNamespaceAndXQ = new HashMap<>();
		Map<String, String> item;

		// item is pointed at a new HashMap before each namespace; refilling one shared map would
		// leave every namespace holding the last namespace's values.
		item = new HashMap<>();
		item.put("fields", "askCurvePoints,bidCurvePoints,midCurvePoints");
		item.put("timeInDecimalField", "tenorValue");
		item.put("timeField", "tenor");
		// Four backslashes in the source become two in the string, which the regex reads as one
		// literal backslash. Because .+ also matches backslashes, greedy backtracking decides
		// where the groups split when a mnemonic has extra parts.
		item.put("mnemonicRegex", "(.+\\\\.+\\\\.+\\\\.+)\\\\(.*)\\\\.+");
		curveSortableNamespaceAndXQ.put("cdslp", item);

		item = new HashMap<>();
		item.put("fields", "averageLiquidityCurvePoints,curvePoints,highLiquidityCurvePoints");
		item.put("timeInDecimalField", "tenorValue");
		item.put("timeField", "tenor");
		item.put("mnemonicRegex", "(.+\\\\.+\\\\.+\\\\.+)\\\\(.*)\\\\.+");
		curveSortableNamespaceAndXQ.put("cdspd", item);

		item = new HashMap<>();
		item.put("fields", "askCurvePoints,bidCurvePoints,midCurvePoints");
		item.put("timeInDecimalField", "tenorValue");
		item.put("timeField", "tenor");
		// Traced on A\B\5Y: the greedy (.+) keeps A\B as group 1, and ([0-9]+[MY]) captures 5Y as
		// group 2. A last part like 5W fails, because only M or Y may end it.
		item.put("mnemonicRegex", "(.+)\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("cilp", item);
		
		item = new HashMap<>();
		item.put("fields", "averageLiquidityCurvePoints,curvePoint,highLiquidityCurvePoints");
		item.put("timeInDecimalField", "tenorValue");
		item.put("timeField", "tenor");
		item.put("mnemonicRegex", "(.+)\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("cipd", item);

		item = new HashMap<>();
		item.put("fields", "askPoints,bidPoints,midPoints");
		item.put("timeInDecimalField", "date");
		item.put("timeField", "period");
		// csbpd is the only entry with a null mnemonicRegex. HashMap accepts the null, and get
		// returns null here just as it does for a missing key, so only containsKey tells the two
		// apart.
		item.put("mnemonicRegex", null);
		curveSortableNamespaceAndXQ.put("csbpd", item);

		item = new HashMap<>();
		item.put("fields", "sectorCurvePoints");
		item.put("timeInDecimalField", "tenorValue");
		item.put("timeField", "tenor");
		item.put("mnemonicRegex", "(.+)\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("cdssc", item);

		item = new HashMap<>();
		item.put("fields", "curvePoint");
		item.put("timeInDecimalField", "periodYears");
		item.put("timeField", "period");
		// Unlike the other patterns, group 1 here itself ends in a backslash and a
		// digits-then-M-or-Y part: A\B\C\5Y\10Y gives group 1 A\B\C\5Y and group 2 10Y.
		item.put("mnemonicRegex", "(.+\\\\.+\\\\.+\\\\[0-9]+[MY])\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("csbic", item);

		item = new HashMap<>();
		item.put("fields", "bidSectorCurvePoints,askSectorCurvePoints,midSectorCurvePoints");
		item.put("timeInDecimalField", "periodValue");
		item.put("timeField", "period");
		item.put("mnemonicRegex", "(.+)\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("lsc", item);

		item = new HashMap<>();
		item.put("fields", "bidSectorCurvePoints,askSectorCurvePoints");
		item.put("timeInDecimalField", "periodValue");
		item.put("timeField", "period");
		item.put("mnemonicRegex", "(.+)\\\\([0-9]+[MY])");
		curveSortableNamespaceAndXQ.put("csbsc", item);
		return curveSortableNamespaceAndXQ;
	}

	/**
	 * Returns true only for the pairs parsing/quote and parsingm/price, in any letter case:
	 * ("Parsing", "Quote") joins to parsing/quote and matches, while ("parsing", "Price") does
	 * not. A null namespace or entity throws NullPointerException from toLowerCase.
	 */
	static boolean skipIdResolutionForNE(String namespace, String entity) {
		List<String> SKIP_RESOLVE_LIST = List.of("parsing/quote", "parsingm/price");

		// Keys here and in getInlineFields are fully lowercase. CDS_SPECIAL_RESOLVE_MAPPING is
		// different: its keys keep a capitalised entity, such as cdslp/Curve, and so need exact
		// case.
		String key = String.join("/", namespace.toLowerCase(), entity.toLowerCase());
		return SKIP_RESOLVE_LIST.contains(key);
	}

	/**
	 * Each key is its value upper-cased, so a batch name in any case finds its stored spelling
	 * once upper-cased: eur_daily_eu becomes EUR_DAILY_EU and maps to EUR_Daily_EU. An unlisted
	 * name gets null from get, and a repeated key throws IllegalStateException at initialization.
	 */
	Map<String, String> FIINDICES_BATCHES_CORRECT_CASE = Stream.of(new String[][] {
			{ "ABF_ASIA_REBALANCING_FE", "ABF_ASIA_Rebalancing_FE" }, { "ASIA_CCDC_DAILY_EU", "Asia_CCDC_Daily_EU" },
			{ "ASIA_CCDC_DAILY_FE", "Asia_CCDC_Daily_FE" }, { "ASIA_CCDC_REBALANCING_EU", "Asia_CCDC_Rebalancing_EU" },
			{ "ASIA_DAILY_EU", "Asia_Daily_EU" }, { "ASIA_EARLY_DAILY_FE", "Asia_Early_Daily_FE" },
			{ "ASIA_LATE_DAILY_FE", "Asia_Late_Daily_FE" }, { "EUR_CONS_DAILY_EU", "EUR_Cons_Daily_EU" },
			{ "EUR_CONS_REBALANCING_EU", "EUR_Cons_Rebalancing_EU" }, { "EUR_DAILY_EU", "EUR_Daily_EU" },
			{ "EUR_DAILY_FE", "EUR_Daily_FE" }, { "EUR_HY_DAILY_EU", "EUR_HY_Daily_EU" },
			{ "EUR_HY_REBALANCING_EU", "EUR_HY_Rebalancing_EU" }, { "EUR_MM_DAILY_EU", "EUR_MM_Daily_EU" },
			{ "EUR_MM_REBALANCING_EU", "EUR_MM_Rebalancing_EU" }, { "EUR_REBALANCING_EU", "EUR_Rebalancing_EU" },
			{ "GBP_DAILY_EU", "GBP_Daily_EU" }, { "GBP_DAILY_FE", "GBP_Daily_FE" },
			{ "GBP_REBALANCING_EU", "GBP_Rebalancing_EU" }, { "GEMX_DAILY_US", "GEMX_Daily_US" },
			{ "GEMX_REBALANCING_US", "GEMX_Rebalancing_US" }, { "GGBI_AUD_NZD_DAILY_FE", "GGBI_AUD_NZD_Daily_FE" },
			{ "GGBI_DAILY_EU", "GGBI_Daily_EU" }, { "GGBI_DAILY_US", "GGBI_Daily_US" },
			{ "GGBI_JPY_DAILY_FE", "GGBI_JPY_Daily_FE" }, { "GGBI_REBALANCING_FE", "GGBI_Rebalancing_FE" },
			{ "GGBI_REBALANCING_US", "GGBI_Rebalancing_US" }, { "ILB_DAILY_EU", "ILB_Daily_EU" },
			{ "ILB_DAILY_FE", "ILB_Daily_FE" }, { "ILB_DAILY_US", "ILB_Daily_US" },
			{ "ILB_REBALANCING_US", "ILB_Rebalancing_US" }, { "LOANS_DAILY_US", "LOANS_Daily_US" },
			{ "LOANS_PREVIEW_DAILY_US", "LOANS_Preview_Daily_US" }, { "LOANS_PREVIEW_US", "LOANS_Preview_US" },
			{ "LOANS_REBALANCINGWEEKLY_US", "LOANS_RebalancingWeekly_US" },
			{ "LOANS_REBALANCING_US", "LOANS_Rebalancing_US" }, { "MULTIFIXING_DAILY_EU", "MultiFixing_Daily_EU" },
			{ "MULTIFIXING_DAILY_FE", "MultiFixing_Daily_FE" }, { "TARGET_DURATION_DAILY", "Target_Duration_Daily" },
			{ "USD_DAILY_EU", "USD_Daily_EU" }, { "USD_DAILY_FE", "USD_Daily_FE" }, { "USD_DAILY_US", "USD_Daily_US" },
			{ "USD_LQ_DAILY_I-N0900", "USD_LQ_Daily_I-N0900" }, { "USD_LQ_DAILY_I-N1000", "USD_LQ_Daily_I-N1000" },
			{ "USD_LQ_DAILY_I-N1100", "USD_LQ_Daily_I-N1100" }, { "USD_LQ_DAILY_I-N1200", "USD_LQ_Daily_I-N1200" },
			{ "USD_LQ_DAILY_I-N1300", "USD_LQ_Daily_I-N1300" }, { "USD_LQ_DAILY_I-N1400", "USD_LQ_Daily_I-N1400" },
			{ "USD_LQ_DAILY_I-N1500", "USD_LQ_Daily_I-N1500" }, { "USD_LQ_DAILY_US", "USD_LQ_Daily_US" },
			{ "USD_LQ_HY_DAILY_US", "USD_LQ_HY_Daily_US" }, { "USD_LQ_HY_REBALANCING_US", "USD_LQ_HY_Rebalancing_US" },
			{ "USD_LQ_REBALANCING_US", "USD_LQ_Rebalancing_US" }, { "USD_REBALANCING_FE", "USD_Rebalancing_FE" },
			{ "USD_REBALANCING_US", "USD_Rebalancing_US" }, })
			.collect(Collectors.toMap(data -> data[0], data -> data[1]));

	static List<String> getInlineFields(String namespace, String entity) {
		Map<String, List<String>> INLINE_MAP = new HashMap<>();

		// cdspd uses Batch, BatchRun, Organization
		// BatchRun is used to populate "s_BatchRunBatchId": 10017, variant 2 in
		// resolver
		// Organization is used to populate Organization field for variant 3
		INLINE_MAP.put("cdspd/curve", List.of("Batch", "BatchRun", "Organization"));

		INLINE_MAP.put("cipd/constituent", List.of("Batch", "BatchRun", "Curve"));
		INLINE_MAP.put("cipd/curve", List.of("Organization", "BatchRun", "Batch"));
		INLINE_MAP.put("csbic/curve", List.of("BatchRun", "Batch"));
		INLINE_MAP.put("csbpd/instrument", List.of("Organization"));
		INLINE_MAP.put("csbpd/price",
				List.of("Batch", "InstrumentSet", "Curve", "Instrument", "BatchRun", "Organization"));
		INLINE_MAP.put("fiindices/constituent", List.of("Batch", "BatchRun", "Index"));
		INLINE_MAP.put("fiindices/index", List.of("Batch", "BatchRun"));
		INLINE_MAP.put("mbpd/price", List.of("Instrument", "MarketMetrics", "BatchRun", "Batch"));
		INLINE_MAP.put("mlpd/facility", List.of("Organization", "Agent"));
		INLINE_MAP.put("mlpd/liquidity", List.of("Organization"));
		INLINE_MAP.put("mlpd/price", List.of("Liquidity", "Facility", "BatchRun", "Batch", "Organization", "Agent"));
		INLINE_MAP.put("mmpd/price", List.of("Instrument", "BatchRun", "Batch", "Organization"));
		// parsing/quote is also one of the two pairs for which skipIdResolutionForNE returns true.
		INLINE_MAP.put("parsing/quote", List.of("Message", "MessageDetail"));

		INLINE_MAP.put("sppd/price", List.of("Instrument", "MarketMetrics", "BatchRun", "Batch"));
		INLINE_MAP.put("sppd/clometrics", List.of("Batch", "BatchRun"));
		INLINE_MAP.put("sprd/instrument", List.of("Deal", "Batch"));
		INLINE_MAP.put("sprd/instrumentcashflows", List.of("Batch", "BatchRun", "Instrument"));
		INLINE_MAP.put("brd/instrument", List.of("Organization"));
		INLINE_MAP.put("cdssc/sectorcurve", List.of("Batch", "BatchRun"));
		INLINE_MAP.put("ciop/price", List.of("Batch", "BatchRun", "Curve"));
		INLINE_MAP.put("citpd/price", List.of("Batch", "BatchRun", "Curve"));
		INLINE_MAP.put("exchangedata/price", List.of("Listing", "InstrumentType", "Source"));
		INLINE_MAP.put("csbsc/sectorcurve", List.of("Batch", "BatchRun", "SectorCurvePoint"));
		INLINE_MAP.put("lsc/sectorcurve", List.of("Batch", "BatchRun", "SectorCurvePoint"));
		INLINE_MAP.put("erd/instrument", List.of("Organization"));
		INLINE_MAP.put("ecr_cis_fcst/timeseries", List.of("Concept", "Frequency", "GeographicLocation", "Industry",
				"Kind", "Observation", "ObservationsAttributes", "Scale", "SeriesType", "Bank", "Source", "Unit"));

		// The HashMap lookup is case-sensitive, so both parts are lowercased to meet the lowercase
		// keys: ("CIPD", "Curve") becomes cipd/curve and returns Organization, BatchRun, Batch in
		// that order.
		String key = String.join("/", namespace.toLowerCase(), entity.toLowerCase());

		// Listed pairs return List.of lists, on which add or remove throws
		// UnsupportedOperationException, while an unlisted pair gets a new, empty, modifiable
		// ArrayList on each call.
		return INLINE_MAP.getOrDefault(key, new ArrayList<>());
	}

}
