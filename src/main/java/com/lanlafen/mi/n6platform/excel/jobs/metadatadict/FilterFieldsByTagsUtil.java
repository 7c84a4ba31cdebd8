/*
 * Builds, for each entity map, a map of the field names that carry recognised tags, keyed by the
 * entity's lowercased "name". Entities are handled one after another, and fields without a "tags"
 * list are skipped. An entity that ends up with no tagged field is removed again, so it never
 * appears in the result.
 */
package com.lanlafen.mi.n6platform.excel.jobs.metadatadict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FilterFieldsByTagsUtil {

	/**
	 * Each tag's class decides how a match is stored. String.class keeps a single field name,
	 * List.class collects field names in a list, and any tag not listed here is ignored.
	 */
	private static final Map<String,Object> TAGS = Map.of("primaryMatchIdentifier", String.class,"matchIdentifier",List.class,"timeSeries", String.class);

	public static Map<String, Object> filterFieldsByTags(List<Map<String, Object>> entities) {
		Map<String,Object> result = new HashMap<>();
		for(Map<String, Object> entity : entities) {
			String entityName = ((String)entity.get("name")).toLowerCase();
			result.put(entityName, new HashMap<String,Object>());
			List<Map<String, Object>> fields = (List<Map<String, Object>>) entity.get("fields");
			if(fields != null) {
				for(Map<String, Object> field : fields) {
					List<String> tags = (List<String>) field.get("tags");
					if(tags == null) {
						continue;
					}
					for(String tagName : tags) {
						if(!TAGS.containsKey(tagName)) {
							continue;
						}
						// For a single-valued tag a later field overwrites an earlier one. For
						// example, fields "a" then "b" both tagged timeSeries leave "b".
						if(TAGS.get(tagName) == String.class) {
							((Map<String, Object>) result.get(entityName)).put(tagName,field.get("name"));							
						}else if(TAGS.get(tagName) == List.class) {
							((Map<String, Object>) result.get(entityName)).putIfAbsent(tagName,new ArrayList<String>());
							((List)((Map<String, Object>) result.get(entityName)).get(tagName)).add((String)field.get("name"));							
						}else {
							log.info("Nothing to do");
						}						
					}	
				}
			}
			
			if(((Map<String, Object>) result.get(entityName)).isEmpty()) {
					result.remove(entityName);
			}
		}
		return result;
	}
}
