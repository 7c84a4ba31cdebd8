/*
 * Stateless static helpers. They read a stream fully into bytes or UTF-8 text, pick ids matching a
 * scaled coupon, unwrap a StructuredInfo into a map, parse a boolean flag that may be wrapped in
 * brackets, and pack a string map as MessagePack.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import com.markit.n6platform.server.core.types.StructuredInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jetty.util.IO;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class CommonUtils {

  public static String readAsString(InputStream inputStream) throws IOException {
    return new String(CommonUtils.readStream(inputStream), StandardCharsets.UTF_8);
  }

  /**
   * The input stream is closed in every case, even when copying throws, so callers must not read
   * it afterwards.
   */
  public static byte[] readStream(InputStream inputStream) throws IOException {
    try {
      var os = new ByteArrayOutputStream();
      IO.copy(inputStream, os);
      return os.toByteArray();
    } finally {
      inputStream.close();
    }
  }

  public static List<String> selectCdsCoupon(String coupon, List<String> ids, boolean isCdsTimeSeries) {

    // Scale the coupon down to its whole part.
    coupon = String.valueOf(Integer.parseInt(coupon)/10000);

    List<String> result = new ArrayList<>();

    String finalCoupon = coupon;
    // Only the first id whose text ends with the scaled coupon is kept. This is a suffix match, so
    // "1" also matches an id ending in "21".
    ids.stream().filter(key -> key.endsWith(finalCoupon)).findFirst().ifPresent(result::add);

    // Time series requests may add one more id: the first one ending in the literal text "null".
    if (isCdsTimeSeries) {
      ids.stream().filter(key -> key.endsWith("null")).findFirst().ifPresent(result::add);
    }

    return result;
  }

  public static Map<String, Object> asMap(final StructuredInfo structuredInfo) {
    return structuredInfo == null ? null : structuredInfo.jsonObjectAsMap();
  }

  public static boolean getCdsMultiply(Object flagsValue) {
    // Handle if flagsValue comes as "[true]", " TRUE " etc.
    String flagsStr = Objects.requireNonNullElse(flagsValue, "[false]").toString().trim();
    // Example: "[ TRUE ]" becomes "TRUE" and then true. A null value falls back to "[false]". Any
    // text other than a case-insensitive "true" gives false.
    if (flagsStr.startsWith("[") && flagsStr.endsWith("]")) {
      flagsStr = flagsStr.substring(1, flagsStr.length() - 1).trim();
    }
    return Boolean.parseBoolean(flagsStr);
  }

  public static byte[] createMsgPack(Map<String, String> payload) throws Exception {
    MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();

    // The header announces the entry count, so exactly that many key/value string pairs must
    // follow.
    packer.packMapHeader(payload.size());
    for (Map.Entry<String, String> e : payload.entrySet()) {
      packer.packString(e.getKey());
      packer.packString(e.getValue());
    }

    packer.close();
    return packer.toByteArray();
  }
}
