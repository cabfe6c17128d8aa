package com.valdavio.common

/**
 * User-defined lazy Map, which wraps another map.  This is useful when only selected values in a map are accessed.
 * This map differs from delegates defined in kotlin in that the mapping computation finished over the entire key set
 * on the fly.  These delegates allow for mapping on an as-accessed basis, which is desired in some cases.
 * This map will save the transformed values, but only for keys that are actually accessed.
 */
open class LazyMap<K, V>(val m: Map<K, V> = emptyMap(), val finder: (K) -> V) : Map<K, V> {

    // Values computed by the finder for keys that have no value in the wrapped map
    private val memo = mutableMapOf<K, V>()

    /**
     * Entries, keys, size, values and containsKey reflect only the wrapped map. Values produced by
     * the finder never appear here.
     */
    override val entries: Set<Map.Entry<K, V>>
        get() = m.entries

    override val keys: Set<K>
        get() = m.keys

    override val size: Int
        get() = m.size

    override val values: Collection<V>
        get() = m.values

    override fun containsKey(key: K): Boolean {
        return m.containsKey(key)
    }

    override fun containsValue(value: V): Boolean {
        return m.containsValue(value)
    }

    override fun get(key: K): V? {
        // A key whose wrapped value is null falls through to the memo or finder. A memoized null
        // is returned without calling the finder again.
        return m[key] ?: if (memo.containsKey(key)) memo[key] else finder(key).also { memo[key] = it }
    }

    override fun isEmpty(): Boolean {
        return m.isEmpty()
    }

}
