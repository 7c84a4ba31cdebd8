/*
 * Enumerates STOCK and INDEX as the identifier types for dividends requests.
 */
package com.lanlafen.mi.n6platform.excel.common.constants;

public enum DividendsRequestIdentifierType {
	STOCK, INDEX
}
