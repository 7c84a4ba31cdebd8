/*
 * Answers the constituents spreadsheet formula. doHandle parses the JSON request body, validates
 * and defaults its identifier, as-of date, tenor, fields, header flag, limit, sort column and
 * direction, then dispatches to the namespace handler registered for the lower-cased namespace.
 * The handler's rows, keyed by row position, go through makeMatrix, which uses either the
 * carbonindex branch or the generic branch to build the data rows, sort them, apply the limit and
 * add the header. Every returned map carries "matrix" and "cursors", with the cursors read from
 * Redis for the namespace before dispatch, and "dt" is added only on success. Known failure types
 * are logged and turned into a one-cell placeholder matrix, while other exceptions propagate.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.EmptyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.IndexNotFoundException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.KvParamsNotSupportedException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NamespaceNotSupportedException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.constituents.CarbonIndexHandler;
import com.lanlafen.mi.n6platform.excel.handlers.constituents.CipdHandler;
import com.lanlafen.mi.n6platform.excel.handlers.constituents.ConstituentsNamespaceHandler;
import com.lanlafen.mi.n6platform.excel.handlers.constituents.IboxxHandler;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Shared as a single Guice instance; the fields declared here are set once in the constructor, and
 * per-request data lives in locals and in the request object.
 */
@Singleton
public class ConstituentsHandler extends HandlerBase {
  private final LogManager logManager;
  /**
   * Keys are lower-case namespace names, and doHandle lower-cases the request namespace before
   * lookup, so "CIPD" and "cipd" reach the same handler; a namespace not listed yields null and
   * the not-supported placeholder.
   */
  private final Map<String, ConstituentsNamespaceHandler> namespaceHandlerMap;

  @Inject
  public ConstituentsHandler(
      LogManager logManager,
      RedisCacheManger redisCacheManger,
      ApiClient apiClient,
      CipdHandler cipdHandler,
      IboxxHandler iboxxHandler,
      CarbonIndexHandler carbonIndexHandler) {
    super(redisCacheManger, apiClient);
    this.logManager = logManager;
    namespaceHandlerMap =
        Map.of(
            "cipd", cipdHandler,
            "fiindices", iboxxHandler,
            "carbonindex", carbonIndexHandler);
  }

  /**
   * Validation errors such as a missing identifier or a bad as_of are thrown before the try block,
   * so they are not logged here and propagate instead of becoming placeholders.
   */
  @Override
  protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext)
      throws Exception {
    requestContext.setRequestType(ExcelAddinFormulae.IHSMCONSTITUENTS.getVal());
    Map<String, Object> result = new HashMap<>();
    List<List<Object>> matrix = new ArrayList<>();

    ConstituentsRequest constituentsRequest =
        objectMapper.readValue((String) requestBody, ConstituentsRequest.class);

    if (Objects.isNull(constituentsRequest.getIdentifier())) {
      throw new InvalidInputException("identifier is required");
    }
    // Trimmed before it goes into the tracing context, so the logs and the namespace handler see
    // the same value.
    constituentsRequest.setIdentifier(constituentsRequest.getIdentifier().trim());
    // need for tracing log
    requestContext.setIdentifiers(List.of(constituentsRequest.getIdentifier()));
    requestContext.setNamespace(constituentsRequest.getNamespace());
    LocalDateTime transformedAsOf = null;
    // as_of is parsed only when it differs from the NULL_DATE_STRING sentinel; otherwise
    // transformedAsOf stays null and is passed as null to the namespace handler.
    if (!Objects.equals(constituentsRequest.getAsOf(), GlobalConstants.NULL_DATE_STRING)) {
      try {
        String cleanedInput =
            constituentsRequest.getAsOf().replace("T", " ").replace("Z", "").trim();
        // A date-only value is exactly 10 characters (yyyy-MM-dd) once T and Z are stripped, so
        // midnight is appended to fit the single formatter pattern; any other shape must match the
        // full pattern or parsing fails.
        if (cleanedInput.length() == 10) {
          cleanedInput = cleanedInput + " 00:00:00";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 'T' and 'Z' have been stripped above, so the input must match the formatter pattern
        transformedAsOf = LocalDateTime.parse(cleanedInput, formatter);
        LocalDateTime minDate = LocalDateTime.of(1990, 1, 1, 0, 0, 0);
        if (transformedAsOf.isBefore(minDate)) {
          throw new InvalidInputException("Date is before 1990-01-01 00:00:00");
        }
      } catch (InvalidInputException e) {
        // Rethrown unchanged so that the earliest-date message is not replaced by the generic
        // format message in the next catch.
        throw e;
      } catch (Exception e) {
        // Any other failure in this block, such as a DateTimeParseException, is reported as this
        // format error.
        throw new InvalidInputException(
            "Invalid date format for as_of. Expected format: YYYY-MM-DDZ or YYYY-MM-DDTHH:mm:ssZ");
      }
    }
    // The defaults are written back into the request, which goes to both the namespace handler and
    // makeMatrix, so both see the filled-in values.
    constituentsRequest.setTenor(
        constituentsRequest.getTenor() != null ? constituentsRequest.getTenor() : GlobalConstants.CONSTITUENTS_DEFAULT_TENOR);

    // The trimmed names become the header row and the lookup keys in makeMatrix.
    constituentsRequest.setFields(
        constituentsRequest.getFields().stream().map(String::trim).collect(Collectors.toList()));

    // noHeader and ascending are nullable wrappers; null becomes false and true respectively,
    // which makeMatrix relies on when it unboxes them.
    constituentsRequest.setNoHeader(
        Objects.isNull(constituentsRequest.isNoHeader()) ? false : constituentsRequest.isNoHeader());

    Map<String, String> kvparamsMap = kvparamsToMap(constituentsRequest.getKvparams());

    Long userProvidedLimit = constituentsRequest.getLimit();
    // The limit is clamped: null, zero, negative or above CONSTITUENTS_MAX_LIMIT all become
    // CONSTITUENTS_MAX_LIMIT. For example, a limit of 0 or -3 gives the maximum rather than no
    // rows, while a positive limit within the maximum is kept.
    constituentsRequest.setLimit(
        Objects.isNull(userProvidedLimit)
            ? GlobalConstants.CONSTITUENTS_MAX_LIMIT
            : (userProvidedLimit > 0 && userProvidedLimit <= GlobalConstants.CONSTITUENTS_MAX_LIMIT)
                ? userProvidedLimit
                : GlobalConstants.CONSTITUENTS_MAX_LIMIT);

    // If sortBy is missing or is not one of the requested fields, the first field is used: fields
    // [price, name] with sortBy volume sorts by price. With no fields, sortBy is left as given.
    if (!constituentsRequest.getFields().contains(constituentsRequest.getSortBy())
        && !constituentsRequest.getFields().isEmpty()) {
      constituentsRequest.setSortBy(constituentsRequest.getFields().getFirst());
    }
    constituentsRequest.setAscending(
        Objects.isNull(constituentsRequest.isAscending()) ? true : constituentsRequest.isAscending());
    // Cursors are read before dispatch so that the kvparams, index-not-found and empty placeholder
    // responses still return them.
    Map<String, Long> cursors =
        getStringLongMap(
            GetLastCursorHandler.getLastCursorFromRedis(
                List.of(constituentsRequest.getNamespace()), redisCacheManger));
    // Call get handler function
    Map<String, Map<String, Object>> resp;
    try {
      // This check comes before the handler lookup, so an unknown namespace sent with kvparams
      // gets the kvparams placeholder rather than the namespace one.
      if (!kvparamsMap.isEmpty()
          && !GlobalConstants.NAMESPACES_WHICH_ALLOW_KVPARAMS.contains(
              constituentsRequest.getNamespace().toLowerCase())) {
        throw new KvParamsNotSupportedException(
            constituentsRequest.getNamespace() + " does not support kvparams");
      }
      ConstituentsNamespaceHandler namespaceHandler =
          namespaceHandlerMap.get(constituentsRequest.getNamespace().toLowerCase());
      if (namespaceHandler == null) {
        throw new NamespaceNotSupportedException(
            constituentsRequest.getNamespace() + " is not a supported by IHSMConstituents formulae");
      }
      resp = namespaceHandler.getResult(constituentsRequest, transformedAsOf, kvparamsMap, requestContext);
    } catch (Exception ex) {
      // Every exception from the try block is logged, including those then mapped to placeholders.
      logManager.logApplicationError(
          ExcelAddinFormulae.IHSMCONSTITUENTS,
          "Exception in ConstituentsHandler",
          ex,
          requestContext.toLogInfo());

      if (ex instanceof KvParamsNotSupportedException) {
        matrix = List.of(List.of(GlobalConstants.KVPARAMS_NOT_ALLOWED_PLACEHOLDER));
        result.put("matrix", matrix);
        result.put("cursors", cursors);
        return result;
      }

      if (ex instanceof NamespaceNotSupportedException) {
        // An unsupported namespace returns empty cursors instead of the ones read for it.
        cursors = new HashMap<>();
        matrix = List.of(List.of(GlobalConstants.NAMESPACE_NOT_SUPPORTED_PLACEHOLDER));
        result.put("matrix", matrix);
        result.put("cursors", cursors);
        return result;
      }

      if (ex instanceof IndexNotFoundException) {
        matrix = List.of(List.of(GlobalConstants.INDEX_NOT_FOUND_PLACEHOLDER));
        result.put("matrix", matrix);
        result.put("cursors", cursors);
        return result;
      }
      if (ex instanceof EmptyException) {
        matrix = List.of(List.of(GlobalConstants.EMPTY_PLACEHOLDER));
        result.put("matrix", matrix);
        result.put("cursors", cursors);
        return result;
      }
      throw ex;
    }
    // populate the matrix
    matrix = makeMatrix(constituentsRequest, resp, matrix);
    // An empty matrix, for example no rows with noHeader set, is replaced by a single
    // empty-placeholder cell.
    if (matrix.isEmpty()) {
      matrix = List.of(List.of(GlobalConstants.EMPTY_PLACEHOLDER));
    }
    // response
    result.put("matrix", matrix);
    // dt is set only on this success path; the placeholder responses omit it.
    result.put("dt", fetchCurrentTimeMinusTenSeconds());
    result.put("cursors", cursors);
    return result;
  }

  /**
   * Generate matrix from the result json
   *
   * @param constituentsRequest request parameters of the formulae
   * @param generatedResp api response rows keyed by row position
   * @param outputMatrix generated matrix
   * @return the matrix rows, with the header row first unless suppressed
   */
  public List<List<Object>> makeMatrix(
      ConstituentsRequest constituentsRequest,
      Map<String, Map<String, Object>> generatedResp,
      List<List<Object>> outputMatrix) {
    // In the generic branch this list itself becomes the header row.
    List<Object> headers = new ArrayList<>(constituentsRequest.getFields());
    // For carbonindex, requested fields are matched to response columns case-insensitively, fields
    // absent from the response are dropped, and the response's spelling is used. Other namespaces
    // use the requested names as given and fill missing keys with an empty string.
    if ("carbonindex".equalsIgnoreCase(constituentsRequest.getNamespace())) {
      // Collect all columns present in the API response (stable order, first-seen)
      Set<String> allColumnsSet = new LinkedHashSet<>();
      // Columns are gathered across all rows in first-seen order, so a column present only in
      // later rows is still found; null rows are skipped here and in the row pipeline below.
      for (Map<String, Object> row : generatedResp.values()) {
        if (row != null) allColumnsSet.addAll(row.keySet());
      }
      // Rows are later emitted in numeric order of their keys, so "10" follows "9" rather than
      // "1", and a non-numeric key makes Integer.parseInt throw. Each row is projected into a
      // fresh map holding only the final headers, so later edits do not touch the response maps.
      List<String> fieldsInApiResponse = new ArrayList<>(allColumnsSet);

      // Intersect ?fields with API fields (case-insensitive), preserve requested order
      List<String> finalHeaders = new ArrayList<>();
      // For example, fields [Name, weight] against columns [name, Weight, ticker] give headers
      // [name, Weight]. A field repeated in the request is matched each time and gives a duplicate
      // column.
      headers.forEach(
          header -> {
            String f =
                fieldsInApiResponse.stream()
                    .filter(x -> ((String) header).equalsIgnoreCase(x))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(f)) {
              finalHeaders.add(f);
            }
          });

      // Flatten to a Java DataFrame
      List<Map<String, Object>> dfCons =
          generatedResp.entrySet().stream()
              .sorted(
                  Comparator.comparingInt(e -> Integer.parseInt(e.getKey()))) // order by numeric row key
              .map(Map.Entry::getValue)
              .filter(Objects::nonNull)
              .map(row -> projectRow(row, finalHeaders))
              .collect(Collectors.toCollection(ArrayList::new));

      // Early empty
      if (dfCons.isEmpty()) return new ArrayList<>();

      // Sorting: by requested sortBy if it exists in the response columns; otherwise keep original order
      if (constituentsRequest.getSortBy() != null
          && allColumnsSet.contains(constituentsRequest.getSortBy())) {
        // Compare nulls last; compare non-null as Comparable if possible (numbers, strings)
        Comparator<Comparable<?>> valueComparator =
            ConstituentsHandler::compareComparable; // static helper defined below
        // Sorting applies only when sortBy exactly matches a response column, case-sensitively,
        // even though headers were matched case-insensitively. The reversal sits inside nullsLast,
        // so rows with a null sort value stay at the end in both directions.
        if (!constituentsRequest.isAscending()) {
          valueComparator = valueComparator.reversed();
        }
        // Numbers are compared as doubles, so an Integer 7 and a Double 7.5 compare numerically;
        // values of different classes fall back to comparing their string forms.
        Comparator<Map<String, Object>> cmp =
            Comparator.comparing(
                (Map<String, Object> r) -> comparableValue(r.get(constituentsRequest.getSortBy())),
                Comparator.nullsLast(valueComparator));
        dfCons.sort(cmp);
      }

      // Limit
      int end = Math.min(dfCons.size(), Math.max(constituentsRequest.getLimit().intValue(), 0));
      // subList is a view of the sorted list. A limit above the row count keeps all rows.
      dfCons = dfCons.subList(0, end);

      // Replace nulls with empty string
      for (Map<String, Object> row : dfCons) {
        for (String col : finalHeaders) {
          if (row.get(col) == null) row.put(col, "");
        }
      }

      // Emit matrix
      if (!constituentsRequest.isNoHeader()) {
        // Copy of the header list
        outputMatrix.add(new ArrayList<>(finalHeaders));
      }
      // The header row, when present, is added before the data rows and is not counted against the
      // limit.
      for (Map<String, Object> row : dfCons) {
        List<Object> outRow = new ArrayList<>(finalHeaders.size());
        for (String col : finalHeaders) {
          Object v = row.get(col);
          outRow.add(v == null ? "" : v);
        }
        outputMatrix.add(outRow); // add detached row
      }
    } else {
      // Rows are taken in the response map's own iteration order and are reordered only if a sort
      // column is found below. A missing key gives an empty string, but a key present with a null
      // value gives null.
      for (Map<String, Object> map : generatedResp.values()) {
        List<Object> row = new ArrayList<>();
        headers.forEach(
            f -> {
              Object v = map.getOrDefault((String) f, "");
              // Nested values are summarised by size: a list of 3 entries becomes "[{3} item(s)]",
              // and a map is treated the same way.
              if (v instanceof Collection<?> c) {
                v = "[{" + c.size() + "} item(s)]";
              } else if (v instanceof Map<?, ?> m) {
                v = "[{" + m.size() + "} item(s)]";
              }
              row.add(v);
            });
        outputMatrix.add(row);
      }
      // The position of sortBy among the requested fields; -1 leaves the rows in response order.
      int columnIndex = -1;
      try {
        columnIndex = headers.indexOf(constituentsRequest.getSortBy());
      } catch (Exception e) {
      }
      // Copied because the comparator lambda needs an effectively final variable.
      int finalColumnIndex = columnIndex;

      if (finalColumnIndex != -1) {
        // Sort by the sortBy column, ascending or descending as requested
        outputMatrix.sort(
            (x, y) -> {
              // Falsy values (null, empty string, zero, false) become negative infinity, so they
              // sort first when ascending and last when descending; a real 0 is grouped with
              // blanks.
              Object a =
                  isFalsy(x.get(finalColumnIndex))
                      ? Double.NEGATIVE_INFINITY
                      : x.get(finalColumnIndex);
              Object b =
                  isFalsy(y.get(finalColumnIndex))
                      ? Double.NEGATIVE_INFINITY
                      : y.get(finalColumnIndex);
              int result = compareMixed(a, b);
              // Descending order negates the comparison; List.sort is stable, so equal rows keep
              // their response order.
              return constituentsRequest.isAscending() ? result : -result;
            });
      }
      // Adjust the end index based on the maximum size of the resulting dataframe
      if (constituentsRequest.getLimit() < outputMatrix.size()) {
        // Rows beyond the limit are dropped after sorting, and copying into a new ArrayList gives
        // an independent list before the header is inserted.
        outputMatrix =
            new ArrayList<>(outputMatrix.subList(0, constituentsRequest.getLimit().intValue()));
      }
      // Prepend columns if needed
      if (!constituentsRequest.isNoHeader()) {
        // The header is added after sorting and limiting, so it is neither sorted nor counted; it
        // is the headers list itself, not a copy.
        outputMatrix.add(0, headers);
      }
    }

    return outputMatrix;
  }

  /**
   * Orders values for the generic sort: null first, then numbers (including numeric strings)
   * compared as doubles, then non-numeric values in string order. For example, "10" and "9"
   * compare as 10 > 9, while "abc" sorts after 42.
   */
  private int compareMixed(Object a, Object b) {
    // Handle nulls first
    if (a == null && b == null) return 0;
    if (a == null) return -1;
    if (b == null) return 1;

    // Try to parse as numbers
    Number aNum = parseNumber(a);
    Number bNum = parseNumber(b);

    // If both are numbers, compare numerically
    if (aNum != null && bNum != null) {
      return Double.compare(aNum.doubleValue(), bNum.doubleValue());
    }

    // If one is number and other is string, put string after numbers
    if (aNum == null && bNum == null) {
      // Both are strings, compare lexicographically
      String aStr = a.toString();
      String bStr = b.toString();
      return aStr.compareTo(bStr);
    }

    // One is number, other is string - numbers come first
    return (aNum != null) ? -1 : 1;
  }

  /**
   * null, "", any number equal to 0 (including 0.0) and false count as falsy; everything else,
   * such as a string of spaces, is truthy.
   */
  private boolean isFalsy(Object v) {
    if (v == null) return true;
    if (v instanceof String s) return s.isEmpty();
    if (v instanceof Number n) return n.doubleValue() == 0;
    if (v instanceof Boolean b) return !b;
    // everything else is considered truthy
    return false;
  }

  private Number parseNumber(Object obj) {
    if (obj instanceof Number) {
      return (Number) obj;
    }
    // Try parsing as Long first, then Double if it fails
    try {
      return Long.valueOf(obj.toString());
    } catch (Exception e1) {
      try {
        return Double.valueOf(obj.toString());
      } catch (Exception e2) {
        return null; // Not a number
      }
    }
  }

  /**
   * Builds a new insertion-ordered map with exactly the given columns; a column absent from the
   * row is stored as null and later turned into an empty string.
   */
  private static Map<String, Object> projectRow(Map<String, Object> row, List<String> columns) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (String c : columns) out.put(c, row.get(c));
    return out;
  }

  /**
   * Turns any Number into its double value so that mixed numeric types reach compareComparable as
   * the same class; objects that are not Comparable fall back to their string form.
   */
  private static Comparable<?> comparableValue(Object v) {
    if (v == null) return null;
    // Try numeric first
    if (v instanceof Number n) return n.doubleValue();
    if (v instanceof Comparable<?> c) return c;
    return String.valueOf(v);
  }

  /**
   * Reached only through nullsLast, so a and b are never null here. Values of the same class use
   * their natural order. Different classes compare by string form: Double 10.0 against String "9"
   * compares "10.0" with "9" and sorts first.
   */
  private static int compareComparable(Comparable<?> a, Comparable<?> b) {
    // Compare safely by classes
    if (!a.getClass().equals(b.getClass())) {
      return String.valueOf(a).compareTo(String.valueOf(b));
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    Comparable ca = (Comparable) a;
    @SuppressWarnings({"rawtypes", "unchecked"})
    Comparable cb = (Comparable) b;
    return ca.compareTo(cb);
  }
}
