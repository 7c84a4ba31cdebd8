/*
 * Holds dividend query parameters bound from JSON, with the keys asof and no_header filling asOf
 * and noHeader. Only identifiers and fields must be non-null, non-empty lists; the other
 * constraints let null through.
 */
package com.lanlafen.mi.n6platform.excel.requests.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to get dividend corporate actions when using the Excel interface.
 * The @Pattern constraints ensure the request data is in a specific format.
 */

@Setter
@Getter
public class DividendsRequest {

	@NotEmpty(message = "can't be empty")
	private List<@Pattern(regexp = "^[^§~?]+$", message = "Invalid identifier/s") String> identifiers;

	@NotEmpty(message = "can't be empty")
	private List<@Pattern(regexp = "^[\\\\0-9a-zA-Z.\\[\\]()_ |@!'?=,&-]+$", message = "Invalid field/s") String> fields;

	/**
	 * Dates here take no time part: empty, or yyyy-MM-dd with a year starting 18, 19 or 20,
	 * followed directly by Z.
	 */
	@Pattern(regexp = "(^$|^(18|19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}Z)$", message = "Invalid startDate")
	private String start;

	@Pattern(regexp = "(^$|^(18|19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}Z)$", message = "Invalid endDate")
	private String end;

	@Pattern(regexp = "(?i)^|(announcementDate|exDate|payDate|financialYearEnd)$", message = "Invalid dateType")
	private String dateType;

	@JsonProperty("asof")
	@Pattern(regexp = "(^$|^(18|19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}Z)$", message = "Invalid asOf")
	private String asOf;

	@Pattern(regexp = "^|([A-Z]{4,6})$", message = "Invalid dividendForm")
	private String dividendForm;

	/**
	 * Empty, or capitals, digits, spaces and commas only.
	 */
	@Pattern(regexp = "^|([0-9A-Z ,]+)$", message = "Invalid dividendTypeCodes")
	private String dividendTypeCodes;

	@Pattern(regexp = "(^$|^[\\\\0-9a-zA-Z.\\[\\]()_ |@!'?=,&-]+$)", message = "Invalid sortBy")
	private String sortBy;

	/**
	 * Null, -1, 0 or 1 pass; any other integer fails.
	 */
	@Min(value = -1, message = "Invalid sorder")
	@Max(value = 1, message = "Invalid sorder")
	private Integer sorder;

	/**
	 * Negative limits fail; zero passes.
	 */
	@Min(value = 0, message = "Invalid limit")
	private Long limit;

	@JsonProperty("no_header")
	private Boolean noHeader;

	@Pattern(regexp = "^$|^([a-zA-Z ]+:[ 0-9a-zA-Z_-]+([,;][0-9a-zA-Z ]+:[ 0-9a-zA-Z_-]+)*)$", message = "Invalid kvparams")
	private String kvparams;

	public Boolean isNoHeader() {
		return noHeader;
	}
}
