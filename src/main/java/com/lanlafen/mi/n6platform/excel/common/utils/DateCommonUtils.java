/*
 * Formats the current moment in UTC as date and time to the second with a literal Z suffix; static
 * helpers only.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateCommonUtils {
  /**
   * The private constructor keeps this helper holder from being instantiated.
   */
  private DateCommonUtils() {
  }

  /**
   * The current UTC date and time, e.g. "2026-12-17T18:05:09Z".
   */
  public static String formatCurrentDateTimeInUTCDateString() {
    return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
  }
}
