/*
 * Holds one mapping from a user field name to an API field name, plus a dividends entity name, as
 * three mutable strings with no defaults or validation.
 */
package com.lanlafen.mi.n6platform.excel.model.transformation;

public class DividendsFieldMapper {
	private String userField;
	private String apiField;
	private String dividendsEntityName;
	
	public String getUserField() {
		return userField;
	}
	public void setUserField(String userField) {
		this.userField = userField;
	}
	public String getApiField() {
		return apiField;
	}
	public void setApiField(String apiField) {
		this.apiField = apiField;
	}
	public String getDividendsEntityName() {
		return dividendsEntityName;
	}
	public void setDividendsEntityName(String dividendsEntityName) {
		this.dividendsEntityName = dividendsEntityName;
	}
	
}
