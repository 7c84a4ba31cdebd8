/*
 * Hands out the shared pooled Redis client; Guice binds ExcelJedisImpl unless another binding is
 * given.
 */
package com.lanlafen.mi.n6platform.excel.rediscache;

import com.google.inject.ImplementedBy;

import redis.clients.jedis.JedisPooled;

@ImplementedBy(ExcelJedisImpl.class)
public interface ExcelJedis {

    JedisPooled getResource();

}
