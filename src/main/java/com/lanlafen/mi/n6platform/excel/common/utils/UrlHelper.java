/*
 * Joins "addin.", the lowercased environment and the domain, separated by dots.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

public class UrlHelper {
  private UrlHelper() {
  }

  public static String buildDns(String highestEnvironment, String domain) {
    return "addin." + highestEnvironment.toLowerCase() + "." + domain;
  }
}
