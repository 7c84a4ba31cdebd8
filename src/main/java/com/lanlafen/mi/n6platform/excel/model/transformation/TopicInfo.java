/*
 * Holds one parsed topic (namespace, entity, identifier and key-value parameters) together with
 * the flags and derived parts that identifier resolution fills in. The constructor stores the
 * identifier twice. preResolve may later rewrite identifier and set tenor, coupon and several
 * flags, but it always matches its patterns against rawIdentifier, which keeps the value given at
 * construction. preResolve also sets resolvedId directly when resolution is bypassed. setKvparams
 * turns either a map or a "key:value;key:value" string into the parameter map that preResolve
 * checks.
 */
package com.lanlafen.mi.n6platform.excel.model.transformation;

import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TopicInfo {
	String namespace;
	String entity;
	String identifier = "";
	/**
	 * No setter is generated, so this stays the constructor's value even after preResolve rewrites
	 * identifier.
	 */
	@Setter(AccessLevel.NONE)
	String rawIdentifier = "";
	String batch;
	String field;
	String extraQuery;
	String tid;
	String tenor;
	String coupon;
	Map<String, String> kvparams;
	int offset = 0;
	boolean resolveAllBatches = false;
	boolean isFixedIncome = false;
	boolean isCdsTimeseries = false;
	boolean isConstituentOfRequiredButMissing = false;
	boolean isPotentialRollover = false;
	boolean skipPreResolve = false;
	boolean rolloverAsOtr = false;
	boolean skip = false;
	String resolvedId;
	List<String> resolvedIds;

	/**
	 * A null identifier becomes "" in both fields, so the startsWith and regex calls in preResolve
	 * never see null. kvparams may be null, a Map, or any object whose toString is parsed.
	 */
	public TopicInfo(String namespace, String entity, String identifier, Object kvparams) {
		this.namespace = namespace;
		this.entity = entity;
		if(Objects.isNull(identifier)) {
			this.identifier = "";
			this.rawIdentifier = "";
		} else {
			this.identifier = identifier;
			this.rawIdentifier = identifier;
		}
		this.kvparams = setKvparams(kvparams);
	}

	public void setBatch(String batch, String namespace, boolean resolveAllBatches) {
		// upper-case the batch for configured namespaces, or for any namespace when resolveAllBatches is set
		if (Objects.nonNull(batch) && !batch.isEmpty()
				&& (GlobalConstants.BATCH_UPPER_NS.contains(namespace) || resolveAllBatches)) {
			if ("fiindices".equalsIgnoreCase(namespace)) {
				// For fiindices the upper-cased batch is looked up in a map of preferred
				// spellings, and the original is kept when it has no entry. For example, "abc" is
				// looked up as "ABC" and stays "abc" if no entry exists.
				this.batch = GlobalConstants.FIINDICES_BATCHES_CORRECT_CASE.getOrDefault(batch.toUpperCase(), batch);
			} else {
				this.batch = batch.toUpperCase();
			}
		} else {
			this.batch = batch;
		}
	}

	public void preResolve() {
		if (identifier.startsWith("!")) { // user wants to by pass resolution layer all together
			// For "!ABC" this gives resolvedId "ABC". Every later step is skipped, so no tenor,
			// coupon or flag is set.
			resolvedId = identifier.substring(1);
		} else if (GlobalConstants.skipIdResolutionForNE(namespace, entity)) {
			resolvedId = identifier;
		} else {
			// Only cipd identifiers with at most one backslash qualify: "X\Y" counts 1 and is a
			// potential rollover, while "X\Y\Z" counts 2 and is not.
			this.isPotentialRollover = namespace.equals("cipd") && countOccurrences(rawIdentifier, '\\') <= 1;

			// Handle curve and tenor identifier
			if (Objects.nonNull(GlobalConstants.getCurveAndTenorFields().get(namespace))) {
				Pattern p1 = Pattern.compile(
						GlobalConstants.getCurveAndTenorFields().get(namespace).get("mnemonicRegex"));
				Matcher m1 = p1.matcher(rawIdentifier);
				// The namespace's mnemonicRegex must match the whole raw identifier with exactly
				// two groups. Group 1 then becomes the identifier and group 2 the tenor, and
				// otherwise both stay unchanged.
				if (m1.matches() && m1.groupCount() == 2) {
					identifier = m1.group(1);
					this.tenor = m1.group(2);
				}
			}

			// Handling Special mnemonic only CDS mapping
			String mapKey = String.join("/", namespace.toLowerCase(),
					GlobalConstants.DEFAULT_ENTITY_MAP.getOrDefault(namespace, GlobalConstants.DEFAULT_ENTITY_FALLBACK));
			String cdsMapping = GlobalConstants.CDS_SPECIAL_RESOLVE_MAPPING.get(mapKey);
			if (Objects.nonNull(cdsMapping)) {
				Pattern p1 = Pattern.compile(cdsMapping);
				Matcher m1 = p1.matcher(rawIdentifier);
				// A one-group match appends a backslash and the coupon to identifier, which the
				// tenor step may already have shortened.
				if (m1.matches() && m1.groupCount() == 1) {
					identifier += "\\" + m1.group(1);
					this.coupon = m1.group(1);
				} else {
					Matcher m2 = p1.matcher(identifier);
					// The numeric rewrite runs only when no earlier step changed identifier.
					// Groups 2 and 3 are scaled by 100 and truncated, so groups "5Y", "1" and
					// "0.25" give "5Y\100\25".
					if (rawIdentifier.equals(identifier) && m2.matches() && m2.groupCount() == 3) {
						try {
							String tenor = m2.group(1);
							int coupon = (int) (Float.parseFloat(m2.group(2)) * 100);
							int recoveryRate = (int) (Float.parseFloat(m2.group(3)) * 100);
							identifier = tenor + "\\" + coupon + "\\" + recoveryRate;
						} catch (NumberFormatException nfex) {
							// A non-numeric coupon or recovery group drops the middle part and
							// keeps tenor and recovery as given.
							identifier = m2.group(1) + "\\" + m2.group(3);
						}
					} else if (m2.matches() && m2.groupCount() == 3) {
						// When identifier was already rewritten, only groups 1 and 3 are kept,
						// with no numeric conversion.
						identifier = m2.group(1) + "\\" + m2.group(3);
					}
				}
			}

			// Handling Fixed Income case
			if (GlobalConstants._PSEUDO_FIXED_INCOME.equals(namespace)) {
				this.isFixedIncome = true;
			}

			// Handling indices constituent case
			if ("fiindices".equals(namespace) && "Constituent".equals(entity)
					&& (kvparams.isEmpty() || !kvparams.containsKey("isconstituentof"))) {
				isConstituentOfRequiredButMissing = true;
			}
		}
	}

	private int countOccurrences(String str, char ch) {
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ch) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Despite the name, nothing is assigned here; the map is returned and the constructor stores
	 * it. Map input is returned as the same reference. For strings, spaces are removed and commas
	 * act like semicolons, so "A:1, b:2" gives {a=1, b=2}. Empty tokens such as those in "a:1;;"
	 * are skipped. A token without exactly one usable colon ("a", "a:", "a:1:2") throws
	 * InvalidInputException. For a repeated key, the later value wins.
	 */
	public Map<String, String> setKvparams(Object kvparams) throws InvalidInputException {
		if (kvparams == null) {
			return new HashMap<>();
		} else if (kvparams instanceof Map) {
			return (Map) kvparams;
		} else {
			String input = kvparams.toString().replace(" ", "").replace(",", ";");
			if (input.isEmpty()) {
				return new HashMap<>();
			}
			String[] tokens = input.split(";");
			Map<String, String> kvp = new HashMap<>();
			for (String token : tokens) {
				if (!token.isEmpty()) {
					String[] kvp_raw = token.split(":");
					if (kvp_raw.length != 2) {
						throw new InvalidInputException("At least one formula has malformed key-value parameter");
					} else {
						kvp.put(kvp_raw[0].toLowerCase(), kvp_raw[1]);
					}
				}
			}
			return kvp;
		}
	}

}
