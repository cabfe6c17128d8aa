package com.valdavio.cache

import com.valdavio.crypt.CryptAPI
import org.redisson.api.RedissonClient

/**
 * Redis-based implementation of [OperationalCache] that delegates to its own [RedisCache].
 */
class RedisOperationalCache(client: RedissonClient, crypt: CryptAPI, keyNamespacePrefix: String): OperationalCache {

    /**
     * Each override below delegates to this one cache built from the constructor arguments. This
     * class keeps no state of its own.
     */
    private val cache: RedisCache<String?, String?> = RedisCache(
        client = client,
        crypt = crypt,
        keyNamespacePrefix = keyNamespacePrefix
    )


    override fun get(keys: MutableCollection<*>): Map<*, *>
    {
        // Reads with the unencrypted multi-get, which matches set below, since set writes with the
        // unencrypted multi-set.
        return cache.mgetUnencrypted(keys)
    }

    override fun set(values: MutableMap<*, *>, ttl: Long)
    {
        return cache.msetUnencrypted(values, ttl)
    }

    override fun compareAndSet(
        expectedPreviousValues: MutableMap<*, *>,
        newValues: MutableMap<*, *>,
        ttlSeconds: Long
    ): Map<*, *>
    {
        return cache.compareAndSet(expectedPreviousValues, newValues, ttlSeconds)
    }

    override fun invalidate(keys: Collection<*>) = cache.invalidate(keys)

    override fun purge() = cache.purge()

}
