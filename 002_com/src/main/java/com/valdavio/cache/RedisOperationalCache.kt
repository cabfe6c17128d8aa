/*
 * Adapts a Redis-backed cache to the OperationalCache interface by forwarding each call to a
 * private RedisCache built from the given client, crypt and key prefix. Get and set use the
 * unencrypted variants, so values pass through as plain strings.
 */
package com.valdavio.cache

import com.valdavio.crypt.CryptAPI
import org.redisson.api.RedissonClient

/**
 * Redis-based implementation of [OperationalCache] that delegates to its own [RedisCache].
 */
class RedisOperationalCache(client: RedissonClient, crypt: CryptAPI, keyNamespacePrefix: String): OperationalCache<String, String> {

    /**
     * Built once per instance and held privately, and every override below forwards to it
     * unchanged.
     */
    private val cache: RedisCache = RedisCache(
        client = client,
        crypt = crypt,
        keyNamespacePrefix = keyNamespacePrefix
    )


    override fun get(keys: Collection<String>): Map<String, String>
    {
        return cache.mgetUnencrypted(keys)
    }

    override fun set(values: Map<String, String>, ttl: Long)
    {
        return cache.msetUnencrypted(values, ttl)
    }

    override fun compareAndSet(
        expectedPreviousValues: Map<String, String?>,
        newValues: Map<String, String?>,
        ttlSeconds: Long
    ): Map<String, Boolean>
    {
        // The per-key booleans come straight from RedisCache, and the TTL is passed through as
        // seconds.
        return cache.compareAndSet(expectedPreviousValues, newValues, ttlSeconds)
    }

    override fun invalidate(keys: Collection<String>) = cache.invalidate(keys)

    override fun purge() = cache.purge()

}
