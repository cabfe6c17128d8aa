package com.valdavio.cache;

/**
 * Both methods are called again when an entry is removed, so each must return the same value for a
 * given entry every time.
 */
public interface CacheEntryWeigher {
  /**
   * Specifies the weight of the cacheEntry
   *
   * @param cacheEntry The cache entry
   * @return int - the weight of the cache entry
   */
  int size(Object cacheEntry);
  
  /**
   * Returns the entry type for cache entry
   * @param cacheEntry The cache entry
   * @return String - the name entry type
   */
  String entryType(Object cacheEntry);
}
