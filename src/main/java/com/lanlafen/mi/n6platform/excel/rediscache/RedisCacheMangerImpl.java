/*
 * Turns each cache call into a single Jedis command on the pooled client from ExcelJedis; only
 * deleteSubKey issues two. The client is fetched again on every call, so connection borrowing and
 * release stay inside JedisPooled. Hash methods treat key as the hash name and subkey as the
 * field.
 */
package com.lanlafen.mi.n6platform.excel.rediscache;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Connection;

@Singleton
public class RedisCacheMangerImpl implements RedisCacheManger {

    private final ExcelJedis excelJedis;

    @Inject
    public RedisCacheMangerImpl(ExcelJedis excelJedis) {
        this.excelJedis=excelJedis;
    }

    @Override
    public String getValue(String key) {
        return excelJedis.getResource().get(key);
    }

    @Override
    public String getValue(String key, String subkey) {
        return excelJedis.getResource().hget(key, subkey);
    }

    @Override
    public List<String> getValues(List<String> keys) {
        // Redis returns one entry per key in request order, with null for each key that does not
        // exist.
        return excelJedis.getResource().mget(keys.toArray(new String[0]));
    }

    @Override
    public void setValue(String key, String value) {
        excelJedis.getResource().set(key, value);
    }

    @Override
    public void setValue(String key, String subkey, String subvalue) {
        excelJedis.getResource().hset(key, subkey, subvalue);
    }

    @Override
    public void setValue(String key, String subkey, byte[] subvalue) {
        // Key and field are sent as UTF-8 bytes so that the binary value can be stored unchanged.
        excelJedis.getResource().hset(key.getBytes(StandardCharsets.UTF_8), subkey.getBytes(StandardCharsets.UTF_8), subvalue);
    }

    @Override
    public void setValueWithTtl(String key, long ttl, String value) {
        // Redis reads ttl as seconds.
        excelJedis.getResource().setex(key, ttl, value);
    }

    @Override
    public void removeValue(String key) {
        // Deleting a key that does not exist has no effect.
        excelJedis.getResource().del(key);

    }

    @Override
    public boolean containsKey(String key) {
        return excelJedis.getResource().exists(key);
    }

    @Override
    public boolean isConnected() {
        // Borrows a real connection from the pool and returns it when the try block closes. An
        // exhausted pool makes this call wait, up to the 120-second limit set in ExcelJedisImpl.
        try (Connection connection = excelJedis.getResource().getPool().getResource()) {
            return connection.isConnected();
        }
    }

    @Override
    public List<String> getMultipleValuesFromMap(String mapName, List<String> keys) {
        return excelJedis.getResource().hmget(mapName, keys.toArray(new String[0]));
    }

    @Override
    public Map<String, String> getMap(String key) {
        return excelJedis.getResource().hgetAll(key);
    }

    @Override
    public void setMap(String key, Map<String, String> value) {
        excelJedis.getResource().hset(key, value);
    }

    @Override
    public void renameKey(String oldKey, String newKey) {
        // Redis replies with an error when oldKey does not exist, and it overwrites newKey when
        // newKey already exists.
        excelJedis.getResource().rename(oldKey, newKey);
    }
    @Override
    public List<String> getKeys(String pattern){
        // KEYS walks the whole keyspace. The returned set has no defined order, so the list order
        // is arbitrary.
        return excelJedis.getResource().keys(pattern).stream().toList();
    }

    @Override
    public String deleteSubKey(String key, String subkey) {
        // The field is read first so that its value can be returned. hdel runs only when the field
        // exists.
        String oldValue = excelJedis.getResource().hget(key, subkey);
        if(oldValue!= null){
            excelJedis.getResource().hdel(key, subkey);
        }
        return oldValue;
    }

}
