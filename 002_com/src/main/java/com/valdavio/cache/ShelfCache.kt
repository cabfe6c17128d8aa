package com.valdavio.cache

/**
 * Cache have the same interface as the globally used REDIS cache but stores separate keysspaces for each shelf operation
 * So that shelf operations can be cleaned without clearing the whole REDIS datasource.
 */
interface ShelfCache<K: Any, V: Any>: KeyClearable<K> {

  /**
   * Only allows setting a single entry from a single data source
   */
  fun set(key: K, ttlSeconds: Long, entryType: String, source: DataSource)

  /**
   * Allows multi-get of keys that match an entry type, returning the value from the best data source available
   */
  fun mget(keys: Collection<K>, entryType: String): Map<K, V>
}
