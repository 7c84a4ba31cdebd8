/*
 * Runs end-to-end checks against the running service. It first waits until the scheduled jobs have
 * written their Redis keys, then posts formula requests with the bind's access token as API key
 * and compares each returned matrix row by row. The helpers are static and package-visible, so
 * FormulaRulesTest reuses the wait, the request call and the matrix decoding. Redis is also read
 * directly through the service's ExcelJedis pool, to check what the lookup user and the jobs
 * stored. Expected cells are fixed by the upstream test data.
 */
package com.lanlafen.mi.n6platform.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlafen.mi.n6platform.excel.rediscache.ExcelJedis;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

/**
 * The lookup user, the three scheduled jobs and each data formula, through the running service and
 * the data API stand-in, with the access token of a bind as API key.
 */
class DataJobsTest {
    /**
     * Shared Jackson mapper. Untyped JSON numbers decode as Integer or Double, which is why
     * expected cells are written as 7 or 99.125, and why 120.0 must keep its decimal point.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Common dividend options, spliced in after a comma. limit 0 returns every matching row, as
     * the four-row result in dividendsOfTwoStocks shows.
     */
    static final String DIVIDEND_OPTIONS = "\"start\":\"2026-01-01Z\",\"end\":\"2027-12-31Z\",\"sorder\":1,\"limit\":0,\"no_header\":false";

    /**
     * Takes the client held by the service's ExcelJedis. A JedisPooled borrows a pooled connection
     * for each command, so callers call this per read.
     */
    static JedisPooled redis() throws Exception {
        return TestService.injector().getInstance(ExcelJedis.class).getResource();
    }

    /**
     * Waits for the scheduled jobs' first run, 15 s after the start.
     */
    @BeforeAll
    static void jobsHaveRun() throws Exception {
        // Both keys the jobs write must exist. Any Redis error counts as not yet, so polling goes
        // on until the deadline.
        awaitTrue(() -> {
            try {
                return redis().exists("_dicts_def") && redis().exists("_metadata_dict");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Re-evaluates the condition every 200 ms and fails with "timed out" once 40 s pass. The
     * deadline is checked only after a false result, so a condition that already holds returns at
     * once.
     */
    static void awaitTrue(Supplier<Boolean> condition) throws InterruptedException {
        Instant deadline = Instant.now().plusSeconds(40);
        while (!condition.get()) {
            assertTrue(Instant.now().isBefore(deadline), "timed out");
            Thread.sleep(200);
        }
    }

    static HttpResponse<String> call(String path, String json) throws Exception {
        // Posts the JSON body with the access token in X-IHSMEX6-AuthApikey. FormulaRulesTest
        // shows a wrong value in this header answering 401.
        return TestService.post(path, json, "X-IHSMEX6-AuthApikey", TestService.accessToken());
    }

    @SuppressWarnings("unchecked")
    static List<List<Object>> matrix(String path, String json) throws Exception {
        HttpResponse<String> response = call(path, json);
        assertEquals(200, response.statusCode(), response.body());
        return (List<List<Object>>) JSON.readValue(response.body(), Map.class).get("matrix");
    }

    @Test
    void lookupUserAndJobsFillRedis() throws Exception {
        // The lookup user's unique id must have been stored.
        assertNotNull(redis().get("e6_lookup_unique_id"));
        // _dicts_def maps lower-cased, space-separated field keys to their stored spelling. For
        // example, "sppd price bidprice" gives "sppd Price bidPrice", and "dividends listing stock
        // isin" resolves to the Stock.isin path.
        assertEquals("sppd Price bidPrice", redis().hget("_dicts_def", "sppd price bidprice"));
        assertEquals("_pseudo_fi Price bidPrice", redis().hget("_dicts_def", "_pseudo_fi price bidprice"));
        assertEquals("dividends Listing stock Stock.isin", redis().hget("_dicts_def", "dividends listing stock isin"));
        // The metadata dictionary is one text value, so it is checked by substring.
        String metadata = redis().get("_metadata_dict");
        assertTrue(metadata.contains("carbonindex:") && metadata.contains("primaryMatchIdentifier: indexMark"), metadata);

        // After a cursor request for cipd, the Redis key _ns_cursor_cipd is polled until its value
        // starts with the expected count and first time.
        call("/v2/get_namespace_cursors", "{\"namespaces\":[\"cipd\"]}");
        awaitTrue(() -> {
            try {
                // Cursor values have the form count@time@time, as the value seeded in
                // namespaceCursorsOfKnownNamespaces shows. Only the first two parts are fixed
                // here.
                return redis().get("_ns_cursor_cipd").startsWith("6@2026-12-15T17:00:00Z@");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void namespaceCursorsOfKnownNamespaces() throws Exception {
        // Seeds the sppd cursor so the reply must take its leading count, 7, from Redis.
        redis().set("_ns_cursor_sppd", "7@2026-12-15T21:00:00Z@2026-12-17T10:00:00Z");
        // Names are trimmed and lower-cased, so " Dividends " answers under "dividends". An
        // unknown name is left out instead of failing the request.
        HttpResponse<String> response = call("/v2/get_namespace_cursors", "{\"namespaces\":[\"sppd\",\" Dividends \",\"nope\"]}");
        assertEquals(200, response.statusCode());
        Map<String, Object> resp = (Map<String, Object>) JSON.readValue(response.body(), Map.class).get("resp");
        assertEquals(7, resp.get("sppd"));
        assertTrue(resp.containsKey("dividends"));
        assertFalse(resp.containsKey("nope"));

        // An empty list fails the @NotEmpty constraint and answers 400.
        assertEquals(400, call("/v2/get_namespace_cursors", "{\"namespaces\":[]}").statusCode());
    }

    @Test
    void fixedIncomePricesIsinsAndCusipsFromTheThreeSources() throws Exception {
        // Six identifiers: ISINs and CUSIPs priced by three sources, one that matches nothing, and
        // a lower-case form of the first. client_extra is an unknown member the service must
        // ignore.
        List<List<Object>> matrix = matrix("/v2/get_fixed_income", "{\"identifiers\":[\"US91282CJL54\",\"912810TW8\","
                + "\"XS2345678901\",\"3140QLNW2\",\"US0000000000\",\"us91282cjl54\"],"
                + "\"fields\":[\"bidPrice\",\"ASKPRICE\",\"namespace\"],\"snap\":\"N16\",\"asof\":\"2026-12-15Z\","
                + "\"client_extra\":\"ignored\"}");
        // Rows follow request order, and the header echoes the field names exactly as sent.
        // ASKPRICE still finds the ask price, so field matching ignores case. The namespace column
        // names the source of each row. An identifier with no data yields empty cells, while the
        // lower-case form comes back as #InvalidIdentifier!.
        assertEquals(List.of(
                List.of("Identifier", "bidPrice", "ASKPRICE", "namespace"),
                List.of("US91282CJL54", 99.125, 99.25, "sppd"),
                List.of("912810TW8", 95.5, 95.75, "sppd"),
                List.of("XS2345678901", 101.2, 101.6, "csbpd"),
                List.of("3140QLNW2", 88.4, 88.9, "mbpd"),
                List.of("US0000000000", "", "", ""),
                List.of("#InvalidIdentifier!", "", "", "")), matrix);

        // A list of rows under a nested key, with a numeric value under a date-like key, and a
        // JMESPath query into the decoded map.
        assertEquals(List.of(List.of("US91282CJL54",
                "[{\"paymentDate\":\"46402\",\"accrualPeriod\":0.5,\"rate\":4.5},{\"paymentDate\":\"46583\",\"accrualPeriod\":0.5,\"rate\":4.5}]", 4.5)),
                matrix("/v2/get_fixed_income", "{\"identifiers\":[\"US91282CJL54\"],\"fields\":[\"Price.schedule.coupons\","
                        + "\"Price.schedule.coupons[0].rate\"],\"snap\":\"N16\",\"asof\":\"2026-12-15Z\"}").subList(1, 2));
    }

    @Test
    void dividendsOfTwoStocks() throws Exception {
        // Two listings. The fields mix dividend members with Listing, Stock and Yield members,
        // which are joined onto each dividend row.
        List<List<Object>> matrix = matrix("/v2/dividends", "{\"identifiers\":[\"VOD@LN\",\"BP@LN\"],"
                + "\"fields\":[\"dividendId\",\"exDate\",\"amount\",\"Listing.name\",\"Stock.isin\",\"Yield.dividendYield\"],"
                + DIVIDEND_OPTIONS + "}");
        // Rows are grouped by identifier in request order, each group ascending by exDate, not
        // sorted globally: DV3's 46247.0 lies between DV1 and DV2 yet follows them. Listing, Stock
        // and Yield values repeat on every row of their listing.
        assertEquals(List.of(
                List.of("dividendId", "exDate", "amount", "Listing.name", "Stock.isin", "Yield.dividendYield"),
                List.of("DV1", 46178.0, 4.5, "Vodafone Group", "GB00BH4HKS39", 6.1),
                List.of("DV2", 46346.0, 2.25, "Vodafone Group", "GB00BH4HKS39", 6.1),
                List.of("DV3", 46247.0, 8.32, "BP", "GB0007980591", 5.4),
                List.of("DV4", 46429.0, 3.1, "BP", "GB0007980591", 5.4)), matrix);

        // Two listings of the same stock each keep their dividends.
        assertEquals(List.of(
                List.of("dividendId", "Listing.mnemonic", "Stock.name"),
                List.of("DV1", "VOD@LN", "Vodafone Group Plc"),
                List.of("DV2", "VOD@LN", "Vodafone Group Plc"),
                List.of("DV5", "VOD@US", "Vodafone Group Plc")),
                matrix("/v2/dividends", "{\"identifiers\":[\"VOD@LN\",\"VOD@US\"],"
                        + "\"fields\":[\"dividendId\",\"Listing.mnemonic\",\"Stock.name\"]," + DIVIDEND_OPTIONS + "}"));
    }

    @Test
    void dividendsOfAnIndexWithItsDips() throws Exception {
        // An index identifier: the dividends of its constituents, with Dips joined per dividend
        // and the index mnemonic on every row.
        List<List<Object>> matrix = matrix("/v2/dividends", "{\"identifiers\":[\"UKTWO\"],"
                + "\"fields\":[\"dividendId\",\"Dips.points\",\"Index.header.mnemonic\",\"Listing.mnemonic\"],"
                + DIVIDEND_OPTIONS + "}");
        // DV4 has no Dips points, so its cell is empty and the row is kept.
        assertEquals(List.of(
                List.of("dividendId", "Dips.points", "Index.header.mnemonic", "Listing.mnemonic"),
                List.of("DV1", 1.8, "UKTWO", "VOD@LN"),
                List.of("DV2", 0.9, "UKTWO", "VOD@LN"),
                List.of("DV3", 2.22, "UKTWO", "BP@LN"),
                List.of("DV4", "", "UKTWO", "BP@LN")), matrix);

        // With no Listing or Stock field, the constituents still narrow the dividends.
        assertEquals(List.of(
                List.of("dividendId", "Index.header.mnemonic"),
                List.of("DV1", "UKTWO"),
                List.of("DV2", "UKTWO"),
                List.of("DV3", "UKTWO"),
                List.of("DV4", "UKTWO")),
                matrix("/v2/dividends", "{\"identifiers\":[\"UKTWO\"],\"fields\":[\"dividendId\",\"Index.header.mnemonic\"],"
                        + DIVIDEND_OPTIONS + "}"));
    }

    @Test
    void cipdConstituentsWithPricingLiveAndIndexFields() throws Exception {
        // Unprefixed fields come from each constituent, live.parSpread from live data that differs
        // from parSpread (48.5 against 49.1 for the first row), and i.name repeats the index's
        // name on every row.
        List<List<Object>> matrix = matrix("/v2/constituents_range", "{\"ns\":\"cipd\",\"identifier\":\"ITXEB\","
                + "\"asof\":\"1899-12-30Z\",\"fields\":[\"name\",\"weight\",\"parSpread\",\"live.parSpread\",\"i.name\"]}");
        assertEquals(List.of(
                List.of("name", "weight", "parSpread", "live.parSpread", "i.name"),
                List.of("Alpha AG", 0.4, 48.5, 49.1, "iTraxx Europe S46"),
                List.of("Beta SA", 0.35, 71.25, 70.8, "iTraxx Europe S46"),
                List.of("Gamma NV", 0.25, 39.0, 39.6, "iTraxx Europe S46")), matrix);

        // The Java literal holds two backslashes per JSON escape, so the service receives
        // ITXEB\45\1, a backslash-separated identifier that selects a different set with a single
        // constituent.
        assertEquals(List.of(List.of("name", "parSpread"), List.of("Delta plc", 120.0)),
                matrix("/v2/constituents_range", "{\"ns\":\"cipd\",\"identifier\":\"ITXEB\\\\45\\\\1\","
                        + "\"asof\":\"2026-12-15Z\",\"fields\":[\"name\",\"parSpread\"]}"));
    }

    @Test
    void iboxxConstituentsNarrowedByWorkflowType() throws Exception {
        // %s takes an optional kvparams member; it is formatted empty for the default workflow.
        String request = "{\"ns\":\"fiindices\",\"identifier\":\"GB00B3Z3K594\",\"asof\":\"1899-12-30Z\","
                + "\"fields\":[\"isin\",\"weight\",\"bondRebalancing.rating\",\"i.workflowType\"]%s}";
        // Without kvparams the Calculation workflow's constituents come back, and i.workflowType
        // reports that workflow.
        assertEquals(List.of(
                List.of("isin", "weight", "bondRebalancing.rating", "i.workflowType"),
                List.of("XS1111111111", 0.5, "A", "Calculation"),
                List.of("XS2222222222", 0.3, "BBB", "Calculation"),
                List.of("XS3333333333", 0.2, "AA", "Calculation")), matrix("/v2/constituents_range", request.formatted("")));
        // workflowtype:rebalancing selects a different set with its own weights: XS1111111111
        // weighs 0.55 there instead of 0.5, and XS4444444444 appears only there.
        assertEquals(List.of(
                List.of("isin", "weight", "bondRebalancing.rating", "i.workflowType"),
                List.of("XS1111111111", 0.55, "A", "Rebalancing"),
                List.of("XS4444444444", 0.45, "BBB", "Rebalancing")),
                matrix("/v2/constituents_range", request.formatted(",\"kvparams\":\"workflowtype:rebalancing\"")));
        // A Cpi identifier, looked up once no Tri index matches.
        assertEquals(List.of(List.of("isin"), List.of("GB00B128DH60"), List.of("GB00B3LZBF68")),
                matrix("/v2/constituents_range", "{\"ns\":\"fiindices\",\"identifier\":\"IBXXGILC\",\"asof\":\"2026-12-15Z\",\"fields\":[\"isin\"]}"));
    }

    @Test
    void carbonIndexConstituentsWithIndexLevel() throws Exception {
        // sortBy weight with ascending false orders rows 0.45, 0.3, 0.25, and i.level repeats the
        // index level on each row.
        assertEquals(List.of(
                List.of("name", "weight", "i.level"),
                List.of("Beta SA", 0.45, 1034.2),
                List.of("Alpha AG", 0.3, 1034.2),
                List.of("Gamma NV", 0.25, 1034.2)),
                matrix("/v2/constituents_range", "{\"ns\":\"carbonindex\",\"identifier\":\"CARBON-EU-50\",\"asof\":\"1899-12-30Z\","
                        + "\"fields\":[\"name\",\"weight\",\"i.level\"],\"sortBy\":\"weight\",\"ascending\":false}"));
        // A different asof returns that day's single constituent and its own index level.
        assertEquals(List.of(List.of("name", "weight", "i.level"), List.of("Alpha AG", 0.28, 1029.9)),
                matrix("/v2/constituents_range", "{\"ns\":\"carbonindex\",\"identifier\":\"CARBON-EU-50\",\"asof\":\"2026-12-14Z\","
                        + "\"fields\":[\"name\",\"weight\",\"i.level\"]}"));
    }
}
