package com.valdavio.cache

/**
 * A key clearable data source can be asked to clear entries.
 * @param [K] the type of the keys to clear
 */
public interface KeyClearable<K : Any> {
    /**
     * Invalidates all cache entries with the given keys.
     */
    public fun invalidate(keys: Collection<K>)

    /**
     * Purges all cache entries.
     */
    public fun purge()
}
