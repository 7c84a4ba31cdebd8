/*
 * Builds one pooled Redis client when the singleton is constructed and returns that same instance
 * on every getResource call. The host comes from node metadata, the port is fixed at 6379, and TLS
 * is chosen from a separate metadata entry.
 */
package com.lanlafen.mi.n6platform.excel.rediscache;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;

import java.time.Duration;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.JedisPooled;

@Singleton
public class ExcelJedisImpl implements ExcelJedis {
    /**
     * Metadata key that controls TLS; resolveSslEnabled reads it.
     */
    final static String REDIS_SSL_ENABLE_ENV_VAR = "EXCEL_REDIS_SSL_ENABLE";
    private final JedisPooled resource;

    @Inject
    public ExcelJedisImpl(NodeMetaData nodeMetaData) {
        resource = getJedis(nodeMetaData);
    }


    private JedisPooled getJedis(NodeMetaData nodeMetaData) {

        // Set up the Redis connection pool
        final ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        // Up to 8 idle connections are kept and none is held open at the minimum. A borrower waits
        // up to 120 seconds for a connection when all are in use. Idle connections are tested on
        // eviction runs every second.
        poolConfig.setMaxIdle(8);
        poolConfig.setMinIdle(0);                                   // keep it to the lowest value always
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setMaxWait(Duration.ofSeconds(120));
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofSeconds(1));

        return new JedisPooled(
                poolConfig,
                nodeMetaData.getMetaData("Excel.redis.hostUrl"),
                6379,
                resolveSslEnabled(nodeMetaData)
                //Defaults to TRUE unless overridden
        );
    }

    /**
     * A missing or blank value gives true. Otherwise only a case-insensitive "true" enables TLS,
     * so "false", "yes" or "1" all give false.
     */
    static boolean resolveSslEnabled(NodeMetaData nodeMetaData) {
        final String sslEnabled = nodeMetaData.getMetaData(REDIS_SSL_ENABLE_ENV_VAR);
        return Strings.isBlank(sslEnabled) || Boolean.parseBoolean(sslEnabled);
    }

    @Override
    public JedisPooled getResource() {
        return resource;
    }
}
