/*
 * Pairs each discoverable service with the environment variable name that Discovery looks up and
 * the fallback URL that discoverWithDefault returns when that lookup yields null.
 */
package com.valdavio.services

/**
 * DiscoveryType defines environment variables used to discover services
 */
enum class DiscoveryType private constructor(
    internal val key: String,
    internal val default: String
) {
    HellToolActiveMq("LOOKER_HELLTOOL_ACTIVEMQ_DISCOVERY", "tcp://localhost:61616"),
    MaestroActiveMq("LOOKER_MAESTRO_ACTIVEMQ_DISCOVERY", "tcp://localhost:61616"),
    /**
     * All four Redis entries share one local default, so without their variables they reach one
     * server.
     */
    RedisShelfCache("LOOKER_REDIS_CACHE_DISCOVERY", "redis://localhost:6379"),
    RedisOperationalCache("LOOKER_REDIS_OPERATIONAL_DISCOVERY", "redis://localhost:6379"),
    MaestroRedisStateStore("LOOKER_MAESTRO_REDIS_STATE_STORE_DISCOVERY", "redis://localhost:6379"),
    MaestroRedisDataStore("LOOKER_MAESTRO_REDIS_DATA_STORE_DISCOVERY", "redis://localhost:6379"),
    SolrService("LOOKER_SOLR_SERVICE_DISCOVERY", "https://localhost:8983/solr"),
    SolrServiceNoSsl("LOOKER_SOLR_SERVICE_NO_SSL_DISCOVERY", "http://localhost:8983/solr")
}
