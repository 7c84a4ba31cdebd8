/*
 * Checks the service's refusals and how it shapes matrices, through the same helpers as
 * DataJobsTest and after the same wait for the scheduled jobs. Most refusals arrive as a 200 reply
 * whose matrix holds one placeholder cell. An identifier failing validation answers 400 and an
 * unaccepted API key 401. The last test records job failures and reads the resulting state of the
 * job error check from the monitor registry.
 */
package com.lanlafen.mi.n6platform.tests;

import static com.lanlafen.mi.n6platform.tests.DataJobsTest.DIVIDEND_OPTIONS;
import static com.lanlafen.mi.n6platform.tests.DataJobsTest.call;
import static com.lanlafen.mi.n6platform.tests.DataJobsTest.matrix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlafen.mi.n6platform.excel.common.checks.JobCheck;
import com.markit.n6platform.server.webconsole.checks.MonitorCheckRegistry;

import java.net.http.HttpResponse;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the formulas rest on: the dividends' index/stock split and limits, the matrices'
 * sorting, limit and header, the placeholders and refusals, and the job error check.
 */
class FormulaRulesTest {

    /**
     * Repeats DataJobsTest's wait, so this class does not depend on that one having run first.
     */
    @BeforeAll
    static void jobsHaveRun() throws Exception {
        DataJobsTest.jobsHaveRun();
    }

    /**
     * Dividends for dividendId and exDate. A non-empty extra must begin with a comma.
     */
    private static List<List<Object>> dividends(String identifiers, String extra) throws Exception {
        return matrix("/v2/dividends", "{\"identifiers\":[" + identifiers + "],\"fields\":[\"dividendId\",\"exDate\"],"
                + DIVIDEND_OPTIONS + extra + "}");
    }

    @Test
    void dividendsRefuseTooManyStocksMixedIndexAndUnknownIdentifiers() throws Exception {
        // 401 copies of one unknown identifier, one over the 400-stock limit. The limit refusal
        // wins over the Invalid Input that identifier gets alone.
        String tooMany = Collections.nCopies(401, "\"X@Y\"").stream().collect(Collectors.joining(","));
        assertEquals(List.of(List.of("> LIMIT EXCEEDED: More than 400 stocks <")), dividends(tooMany, ""));
        // A listing and an index in one request are refused.
        assertEquals(List.of(List.of("> Only one index is allowed <")), dividends("\"VOD@LN\",\"UKTWO\"", ""));
        // An unknown listing and an unknown index-like identifier both give Invalid Input.
        assertEquals(List.of(List.of("> Invalid Input <")), dividends("\"NONE@XX\"", ""));
        assertEquals(List.of(List.of("> Invalid Input <")), dividends("\"NOINDEX\"", ""));
    }

    @Test
    void dividendsFilterSortLimitAndDropTheHeader() throws Exception {
        // One identifier string holding two comma-separated listings, with sortBy exDate and the
        // header dropped. %s supplies the filter, sort order and limit.
        String request = "{\"identifiers\":[\"VOD@LN,BP@LN\"],\"fields\":[\"dividendId\",\"exDate\"],"
                + "\"start\":\"2026-01-01Z\",\"end\":\"2027-12-31Z\",\"sortBy\":\"exDate\",%s,\"no_header\":true}";
        // Type code INT keeps DV3 and DV2 out of the four. Ascending order puts 46247.0 before
        // 46346.0, so with sortBy set the sort spans both listings.
        assertEquals(List.of(List.of("DV3", 46247.0), List.of("DV2", 46346.0)),
                matrix("/v2/dividends", request.formatted("\"dividendTypeCodes\":\"INT\",\"sorder\":1,\"limit\":0")));
        // sorder -1 sorts descending and limit 2 keeps the first two: DV4 at 46429.0, then DV2 at
        // 46346.0.
        assertEquals(List.of(List.of("DV4", 46429.0), List.of("DV2", 46346.0)),
                matrix("/v2/dividends", request.formatted("\"sorder\":-1,\"limit\":2")));
        // A type code matching nothing yields the EMPTY placeholder instead of a header-only
        // matrix.
        assertEquals(List.of(List.of("> EMPTY <")), dividends("\"VOD@LN\"", ",\"dividendTypeCodes\":\"XYZ\""));
    }

    @Test
    void constituentsSortLimitAndDropTheHeader() throws Exception {
        // Descending by weight, limit 2 keeps 0.4 and 0.35 of the three constituents, with no
        // header row.
        assertEquals(List.of(List.of("Alpha AG", 0.4), List.of("Beta SA", 0.35)),
                matrix("/v2/constituents_range", "{\"ns\":\"cipd\",\"identifier\":\"ITXEB\",\"asof\":\"1899-12-30Z\","
                        + "\"fields\":[\"name\",\"weight\"],\"sortBy\":\"weight\",\"ascending\":false,\"limit\":2,\"no_header\":true}"));
    }

    @Test
    void constituentsPlaceholdersAndRefusals() throws Exception {
        // Slots for the namespace, the identifier and an optional kvparams member.
        String request = "{\"ns\":\"%s\",\"identifier\":\"%s\",\"asof\":\"1899-12-30Z\",\"fields\":[\"name\"]%s}";
        // kvparams are refused for cipd with #kvParamsNotAllowed, although fiindices accepts them.
        assertEquals(List.of(List.of("#kvParamsNotAllowed")),
                matrix("/v2/constituents_range", request.formatted("cipd", "ITXEB", ",\"kvparams\":\"workflowtype:calculation\"")));
        // sppd has no constituents, so the namespace is refused.
        assertEquals(List.of(List.of("> Namespace not supported <")),
                matrix("/v2/constituents_range", request.formatted("sppd", "X", "")));
        assertEquals(List.of(List.of("> Index not found <")),
                matrix("/v2/constituents_range", request.formatted("fiindices", "NOSUCHINDEX", "")));
        // A known index with an unknown workflow type is reported as not found.
        assertEquals(List.of(List.of("> Index not found <")),
                matrix("/v2/constituents_range", request.formatted("fiindices", "GB00B3Z3K594", ",\"kvparams\":\"workflowtype:weekly\"")));
        // For carbonindex an unknown identifier gives EMPTY, not Index not found.
        assertEquals(List.of(List.of("> EMPTY <")),
                matrix("/v2/constituents_range", request.formatted("carbonindex", "NO-SUCH-CARBON", "")));

        // ITX? fails identifier validation, which answers 400 with a plain "field: message; "
        // body.
        HttpResponse<String> invalid = call("/v2/constituents_range", request.formatted("cipd", "ITX?", ""));
        assertEquals(400, invalid.statusCode());
        assertEquals("identifier: Invalid identifier; ", invalid.body());

        // A key the service does not accept answers 401 with a JSON error body.
        HttpResponse<String> refused = TestService.post("/v2/constituents_range", request.formatted("cipd", "ITXEB", ""),
                "X-IHSMEX6-AuthApikey", "not-a-key");
        assertEquals(401, refused.statusCode());
        assertEquals("{\"error\":\"Invalid API Key\"}", refused.body());
    }

    @Test
    void jobFailuresFeedTheCheckOnWeekdays() throws Exception {
        // Records two failures on the service's shared JobCheck. The check must then be critical
        // on a weekday and not on a weekend, judged by the UTC day, so the assertion holds exactly
        // when the two flags differ.
        JobCheck jobCheck = TestService.injector().getInstance(JobCheck.class);
        jobCheck.trackJobFailure("first failure", null, new IllegalStateException("one"));
        jobCheck.trackJobFailure("second failure", null, new IllegalStateException("two"));
        boolean weekend = List.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY).contains(LocalDate.now(ZoneOffset.UTC).getDayOfWeek());
        boolean critical = TestService.injector().getInstance(MonitorCheckRegistry.class).getCheck("check_job_error").isCritical();
        assertTrue(weekend != critical, "weekend " + weekend + ", critical " + critical);
    }
}
