/*
 * Pulls one requested field out of a decoded record map and shapes it for a spreadsheet cell. The
 * constructor reads the timezone offset and the CDS multiply flag from the request's HTTP fields.
 * getFieldAndExtraQueryFromNestedMap chooses the raw value: a tenor row, a curve sorted by its
 * time field, or a plain lookup. It then scales CDS values and runs any extra query through
 * tryDeepQuery. Last, it turns date strings into Excel serial numbers, booleans into 1.0/0.0, and
 * lists or maps into an item count or JSON. Curve settings come from
 * GlobalConstants.getCurveAndTenorFields, keyed by namespace.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.marketxs.util.StringUtils;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.model.transformation.TopicInfo;

import io.burt.jmespath.Expression;
import io.burt.jmespath.jackson.JacksonRuntime;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FieldExtractor {

  private final Map<String, Object> obtainedMap;
  private final double tzOffset;
  private final boolean cdsMultiply;

  public FieldExtractor(Map<String, Object> obtainedMap, RequestContext requestContext) {
    this.obtainedMap = obtainedMap;
    // A missing offset counts as 0, and non-numeric text throws from the constructor. The value is
    // in hours, with any fraction turned into minutes, as in 5.5.
    this.tzOffset = Double.parseDouble(Objects.requireNonNullElse(requestContext.getMapOfHttpFields().get(RequestContext.TZ_OFFSET_ATTRIBUTE_NAME), 0).toString());
    this.cdsMultiply = CommonUtils.getCdsMultiply(requestContext.getMapOfHttpFields().get(RequestContext.FLAGS_ATTRIBUTE_NAME));
  }

  /**
   * The "!k!" pseudo-field is checked first and returns the record's keys joined with commas.
   * Otherwise a null partialTinfo means a plain lookup, where a missing key gives "".
   */
  @SuppressWarnings("unchecked")
  public Object getFieldAndExtraQueryFromNestedMap(String requestedField, String xq, TopicInfo partialTinfo, boolean forceComplexTypeToDescription, boolean forceComplexTypeToJsonString) {
    Object value = null;

    // Special field that lists all available keys
    if ("!k!".equalsIgnoreCase(requestedField)) {
      return String.join(",", obtainedMap.keySet());
    }
    // User is directly querying from the nestedJson object
    if (partialTinfo != null) {
      boolean alreadyExtracted = false;
      // handle curves
      if (!Strings.isBlank(partialTinfo.getTenor()) && isCurveTenorField(requestedField, partialTinfo.getNamespace(), partialTinfo.getEntity())) {
        try {
          value = extractFieldsBasedOnTenor(requestedField, partialTinfo.getTenor(), partialTinfo.getNamespace(), partialTinfo.getEntity());
          alreadyExtracted = true;
        } catch (Exception ignored) {
        }
      } else if (GlobalConstants.getCurveAndTenorFields().containsKey(partialTinfo.getNamespace()) && Strings.isBlank(xq) && GlobalConstants.getCurveAndTenorFields().get(partialTinfo.getNamespace()).get("fields").contains(requestedField)) {
        // This branch applies only without an extra query. Its field test is String.contains on
        // the configured comma list, unlike the exact split match in isCurveTenorField.
        String sortBy = GlobalConstants.getCurveAndTenorFields().get(partialTinfo.getNamespace()).get("timeInDecimalField");     // for tenor dates or cupon payment dates, or payment schedule etc.
        try {
          Object obj = obtainedMap.getOrDefault(requestedField, "");
          if (obj instanceof List<?> l) {
            // Sort the curve in place by its time value
            ((List<Map<String, Object>>) l).sort(Comparator.comparing(m -> (Comparable) m.get(sortBy)));
            value = l;
          } else {
            value = obj;
          }
        } catch (Exception ignored) {
          value = obtainedMap.getOrDefault(requestedField, "");
        }
        alreadyExtracted = true;
      }

      // Scaling here runs before the plain-lookup fallback, so it only touches values set by the
      // two curve branches above.
      if (cdsMultiply && GlobalConstants.CDS_MULTIPLIABLE_NAMESPACE.contains(partialTinfo.getNamespace()) && Strings.isBlank(xq)) {
        if (value instanceof List) {
          value = cdsMultiplicationOnCurve((List) value);
        } else if (value instanceof Map) {
          value = cdsMultiplicationOnDict((Map) value);
        }
      }

      // Fallback for all not curve fields
      if (!alreadyExtracted) {
        value = obtainedMap.getOrDefault(requestedField, "");
      }
    } else {
      value = obtainedMap.getOrDefault(requestedField, "");
    }

    // After a query, a result that parses as a number is scaled by the factor for the query text
    // and becomes a double. A non-numeric result is left as it is.
    if (!Objects.isNull(xq) && Strings.isNotBlank(xq)) {
      value = tryDeepQuery(value, xq, partialTinfo);
      if (value != null && cdsMultiply && partialTinfo != null && GlobalConstants.CDS_MULTIPLIABLE_NAMESPACE.contains(partialTinfo.getNamespace())) {
        try {
          value = cdsMultiplication(Double.parseDouble(value.toString()), xq);
        } catch (NumberFormatException ignored) {
        }
      }
    }

    if (value instanceof String) { // timestamp converter
      // Date conversion is tried only when the field name or the query looks date-like. An empty
      // string is skipped.
      if (!"".equals(value) && isPotentialDateField(requestedField, xq)) {
        value = tryDatetimeToExcel((String)value);
      }
    } else if (value instanceof Boolean) {
      value = ((boolean)value) ? 1.0 : 0.0;
    } else if (value instanceof List || value instanceof Map) {
      if (forceComplexTypeToDescription) {
        // For example, a map of 3 entries becomes "[3 item(s)]". When neither flag is set, the
        // list or map is returned as it is.
        int size = value instanceof Map<?, ?> m ? m.size() : ((Collection) value).size();
        value = "[" + size + " item(s)]";
      } else if (forceComplexTypeToJsonString) {
        ObjectMapper mapper = new ObjectMapper();
        try {
          value = mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
          value = value.toString();
        }
      }
    }
    return value;
  }

  /* Attempt for both extended query patterns like a.b.c1 or a.b[3] but also JMESPath query style like a.b[?type==\'hehe\'].c2. */
  private Object tryDeepQuery(Object value, String xq, TopicInfo tinfo) {
    // A query made only of letters, digits, underscores and hyphens is a single key lookup on a
    // map. If value is not a Map, the cast error is swallowed and JMESPath is tried instead. A
    // lookup that finds nothing returns null, not "".
    boolean executed = false;
    try {
      if (Pattern.matches("^[0-9a-zA-Z_-]+$", xq)) {
        value = ((Map) value).get(xq);
        executed = true;
      }
    } catch (Exception ignored) {
    }
    if (!executed) {
      try {
        JacksonRuntime jmespath = new JacksonRuntime();
        ObjectMapper mapper = new ObjectMapper();
        // A JSON string is parsed; a decoded map or list is taken as it is. A failure yields the
        // error marker.
        JsonNode v = value instanceof String s ? mapper.readTree(s) : mapper.valueToTree(value);
        Expression<JsonNode> expression = jmespath.compile(xq);
        // The search returns a Jackson JsonNode, not a java.util.List. So the list handling below
        // only sees lists that came from the single key lookup.
        value = expression.search(v);
        if (value == null) {
          value = "";
        }
      } catch (Exception ex) {
        // Any failure to parse the value, compile the query or run it gives this marker text
        // instead of throwing.
        value = "#QUY!#Q!";
      }
    }
    if (value instanceof List) {
      // if the query targets a curve field, sort it by its time value
      if (tinfo != null && GlobalConstants.getCurveAndTenorFields().containsKey(tinfo.getNamespace()) && Arrays.stream(GlobalConstants.getCurveAndTenorFields().get(tinfo.getNamespace()).get("fields").split(",")).anyMatch(xq::equalsIgnoreCase)) {
        try {
          String sortByField = GlobalConstants.getCurveAndTenorFields().get(tinfo.getNamespace()).get("timeInDecimalField");     // for tenor dates or cupon payment dates, or payment schedule etc.
          ((List) value).sort(Comparator.comparing(map -> (Comparable) ((Map) map).get(sortByField)));
        } catch (Exception ignored) {
        }
      }
      // With several scalar elements the result is their text joined by commas, so [1, 2, 3]
      // becomes "1,2,3".
      if (((List) value).size() > 1) {
        List<?> list = (List<?>) value;
        if (!(list.getFirst() instanceof Map)) {
          try {
            value = list.stream().map(Object::toString).collect(Collectors.joining(","));
          } catch (Exception e) {
            value = "??";
          }
        } else {
          // Date-like keys are taken from the first row only and their text values converted in
          // place in every row before serialising; other values stay as they are.
          Set<String> potentialDateFields = new HashSet<>();
          if (!((List)value).isEmpty()) {
            ((Map<String, ?>)((List)value).getFirst()).keySet().stream().filter(k-> isPotentialDateField((String) k, null)).forEach(potentialDateFields::add);
            ((List)value).forEach((Consumer<Map>) vDatum -> potentialDateFields.forEach(dateField -> vDatum.put(dateField, vDatum.get(dateField) instanceof String date ? tryDatetimeToExcelStatic(tzOffset, date) : vDatum.get(dateField))));
            try {
              ObjectMapper mapper = new ObjectMapper();
              return mapper.writeValueAsString(value);
            } catch (Exception e) {
              return "[]";
            }
          }
        }
      } else if (((List) value).size() == 1) {
        // A single element is unwrapped and an empty list becomes "", so the cell gets a scalar.
        value = ((List<?>) value).getFirst();
      } else {
        value = "";
      }
    }
    return value;
  }

  private String tryDatetimeToExcel(String v) {
    return tryDatetimeToExcelStatic(this.tzOffset, v);
  }


  /**
   * The format is picked by the characters present: a '.' means milliseconds, a 'T' means a
   * date-time, and anything else is read as a date with a trailing 'Z'. Only date-times are
   * shifted by the offset. With an offset of -3.5, wholeHours is -3 and the minutes are round(-0.5
   * × 60) = -30. Text that fails to parse comes back unchanged.
   */
  public static String tryDatetimeToExcelStatic(double tzOffset, String v) {
    try {
      boolean dateOnly = false;
      LocalDateTime dt;
      if (v.contains(".")) {
        dt = LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
      } else if (v.contains("T")) {
        dt = LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
      } else {
        dt = LocalDate.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'")).atStartOfDay();
        dateOnly = true;
      }
      if (!dateOnly) {
        int wholeHours = (int) tzOffset;
        int minutesToAdd = (int) Math.round((tzOffset - wholeHours) * 60);
        dt = dt.plusHours(wholeHours).plusMinutes(minutesToAdd);
      }
      LocalDateTime baseDate = LocalDateTime.of(1899, 12, 30, 0, 0);
      Duration duration = Duration.between(baseDate, dt);
      // Whole days since the Excel epoch, plus the fraction of the day for date-times. A time of
      // 18:00 after the shift adds 64800/86400 = 0.75.
      double result = duration.toDays() + (dateOnly ? 0 : ((duration.toSeconds() % 86400) / 86400d));
      // Whole results are printed without ".0", so 45000.0 becomes "45000".
      return result == Math.floor(result) ? String.valueOf((long) result) : String.valueOf(result);
    } catch (Exception e) {
      return v;
    }
  }

  private boolean isPotentialDateField(String f, String xq) {
    List<String> fieldsToMatch = new ArrayList<>();
    fieldsToMatch.add(f.toLowerCase());
    if (xq != null) {
      fieldsToMatch.add(xq.toLowerCase());
    }
    // Both the field name and the query are lowercased before matching. For example, "updateTime"
    // matches because it contains "time", and "curveAsOf" matches because it ends with "asof".
    return fieldsToMatch.stream().anyMatch(m -> m.equals("_sortabledt") || StringUtils.endsWithIgnoreCase(m, "asof") || m.contains("time") || m.contains("date") || m.contains("finalmaturity") || m.contains("period"));
  }

  private boolean isCurveTenorField(String f, String n, String e) {
    Map<String, Map<String, String>> mapper = GlobalConstants.getCurveAndTenorFields();
    if (mapper.containsKey(n)) {
      // Only the namespace's default entity, or the shared fallback entity, counts as a curve
      // here. The entity is compared ignoring case.
      if (GlobalConstants.DEFAULT_ENTITY_MAP.getOrDefault(n, GlobalConstants.DEFAULT_ENTITY_FALLBACK).equalsIgnoreCase(e)) {
        String fieldsCsv = mapper.get(n).get("fields");
        // The field must equal one element of the comma-split list exactly. Spaces around the
        // names are not trimmed.
        return fieldsCsv != null && Arrays.asList(fieldsCsv.split(",")).contains(f);
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private Object extractFieldsBasedOnTenor(String f, String tenor, String n, String e) {
    Map<String, Map<String, String>> mapper = GlobalConstants.getCurveAndTenorFields();
    // A field missing from the record gives an empty map, not "".
    if (!obtainedMap.containsKey(f)) return Collections.emptyMap();

    if (Objects.equals(tenor, "")) {
      return obtainedMap;
    }
    // Returns the first row whose configured time field equals the tenor exactly, or "" when no
    // row matches. A value that is not a list of maps throws, and the caller catches that.
    return ((List<Map<String, Object>>) obtainedMap.get(f)).stream()
        .filter(a -> tenor.equals(a.get(mapper.get(n).get("timeField"))))
        .findFirst()
        .map(m -> (Object) m).orElse("");
  }

  public double cdsMultiplication(double value, String key) {
    if (key != null) {
      key = key.toLowerCase();
    }
    // The factor is looked up by the lowercased key. A null or unknown key leaves the value
    // unchanged, and an integer factor is widened to double.
    Double multiplyBy =
        Optional.ofNullable(GlobalConstants.CDS_MULTIPLY_FACTOR.get(key)).map(Integer::doubleValue).orElse(null);
    if (multiplyBy != null) {
      value *= multiplyBy;
    }
    return value;
  }

  public Map<String, Object> cdsMultiplicationOnDict(Map<String, Object> dIn) {
    var d = new HashMap<>(dIn);
    // Works on a copy; every numeric value becomes a double, and non-numeric ones stay as they are.
    d.replaceAll((k, v) -> v instanceof Number ? cdsMultiplication(((Number) v).doubleValue(), k) : v);
    return d;
  }

  public List<Map<String, Object>> cdsMultiplicationOnCurve(List<Map<String, Object>> curveData) {
    // Every row is copied by cdsMultiplicationOnDict, so the input curve and its row maps are not
    // changed.
    List<Map<String, Object>> newCurve = new ArrayList<>();
    for (var row : curveData) {
      newCurve.add(cdsMultiplicationOnDict(row));
    }
    return newCurve;
  }
}
