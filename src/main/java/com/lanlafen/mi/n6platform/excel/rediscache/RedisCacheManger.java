/*
 * Declares the Redis operations the rest of the code uses: plain string keys, hash fields
 * addressed by key and subkey, expiring values, renames and key listing by pattern. Guice binds it
 * to RedisCacheMangerImpl.
 */
package com.lanlafen.mi.n6platform.excel.rediscache;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.Map;

@ImplementedBy(RedisCacheMangerImpl.class)
public interface RedisCacheManger {

    String getValue(String key);

    String getValue(String key, String subkey);

    List<String> getValues(List<String> key);

    void setValue(String key, String value);

    void setValue(String key, String subkey, String subvalue);

    void setValue(String key, String subkey, byte[] subvalue);

    void setValueWithTtl(String key, long ttl, String value);

    void removeValue(String key);

    boolean containsKey(String key);

    boolean isConnected();

    List<String> getMultipleValuesFromMap(String mapName, List<String> keys);

    Map<String, String> getMap(String key);

    void setMap(String key, Map<String, String> value);

    void renameKey(String oldKey, String newKey);

    List<String> getKeys(String pattern);

    /**
     * Returns the field's previous value, or null when the field was absent.
     */
    String deleteSubKey(String key, String subkey);
}
