/*
 * Maps each job constant to a CamelCase name string, returned by getName, which differs from the
 * constant's upper-snake name().
 */
package com.lanlafen.mi.n6platform.excel.common.constants;

public enum Jobs {

	DICTIONARY_FIELDS_CASE_MAPPER("DictionaryFieldsCaseMapper"),
	METADATA_DICTIONARY_UPDATER("MetaDataDictionaryUpdater"),
	NAMESPACE_CURSOR_UPDATER("NamespaceCursorUpdater");

	private final String name;

	Jobs(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

}
