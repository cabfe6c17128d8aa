package com.valdavio.cache

/**
 * An operational cache is a cache that store ephemeral data for operational purposes.
 */
interface OperationalCache<K : Any, V : Any> : KeyClearable<K> {
    /**
     * Returns the values for the given keys from the cache.
     * @param keys The set of keys to fetch the values for. Absent means a cache miss.
     */
    fun get(keys: Collection<K>): Map<K, V>

    /**
     * Sets the values for the given keys in the cache.
     * @param values The map of keys and value to set.
     * @param ttl The time to live in seconds for the entry. The entry will be considered as absent after the given duration.
     */
    fun set(values: Map<K, V>, ttl: Long)

    /**
     * Sets the given [newValues] for the given keys of this cache, but only if the current value matches the [expectedPreviousValues] in the cache.
     * A null value means "absent".
     *
     * @param expectedPreviousValues The previous values expected. The cas operation will only succeed if the current value matches the given expected value. Null means "absent".
     * @param newValues The map from keys to values to set. A null value means "absent".
     * @param ttlSeconds The time to live in seconds for the entry. The entry will be considered as absent after the given duration.
     * @return The map indicating if the operation succeeded for each key.
     */
    fun compareAndSet(
        expectedPreviousValues: Map<K, V?>,
        newValues: Map<K, V?>,
        ttlSeconds: Long,
    ): Map<K, Boolean>
}
