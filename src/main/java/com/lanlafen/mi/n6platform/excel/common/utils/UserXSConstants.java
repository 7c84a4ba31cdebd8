/*
 * Holds one shared rules property path for federated domains.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

public interface UserXSConstants {
  String USERXS_CONTEXT = "markit/rules/properties/mcs-federated-domains";
}
