package com.valdavio.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A Caffeine cache bounded by total entry weight, with byte counts tracked per entry type in
 * CacheStats.
 */
public class MemoryCache {
  private final Cache<String, Object> _memCache;
  private final CacheEntryWeigher _weigher;
  private final CacheStats _stats;
  
  /**
   * Creates a MemoryCache instance
   *
   * @param max_bytes           The maximum weighted size of the cache (in bytes)
   * @param weigher             The callback used to calculate the memory impact of the cache entry
   * @param expireAfterWriteSec Seconds after writing before an entry expires; 0 or less disables expiry
   */
  public MemoryCache(long max_bytes, CacheEntryWeigher weigher, int expireAfterWriteSec) {
    // A null weigher is rejected here, before the cache is built, because weighing and stats
    // bookkeeping both need it.
    if (null == weigher) {
      throw new IllegalArgumentException("A valid \"weigher\" callback must be provided.");
    }
    
    this._weigher = weigher;
    this._stats = new CacheStats(max_bytes);
    
    Caffeine<String, Object> caffeine_cache = Caffeine.newBuilder()
        .maximumWeight(max_bytes)
        .weigher((key, cacheEntry) -> this.weighCacheEntry(cacheEntry))
        .removalListener((key, cacheEntry, cause) -> this.removeCacheEntry(cacheEntry));
    
    // A value of zero or less leaves entries without time-based expiry. They are then removed only
    // by size eviction or explicit invalidation.
    if (expireAfterWriteSec > 0) {
      caffeine_cache.expireAfterWrite(expireAfterWriteSec, TimeUnit.SECONDS);
    }
    
    // Runs removal listeners and other maintenance on the calling thread, so byte counts are
    // already updated when invalidate or purge returns.
    caffeine_cache.executor(Runnable::run);
    
    this._memCache = caffeine_cache.build();
  }
  
  public void set(String key, Object cacheEntry) {
    // Replacing an existing key fires the removal listener for the old value. That subtracts the
    // old weight before the new weight is added below.
    this._memCache.put(key, cacheEntry);
    // Throws IllegalArgumentException if the weigher reports a type that is not in EntryType.
    this._stats.addByteCount(this.cacheEntryEntryType(cacheEntry), this.weighCacheEntry(cacheEntry));
  }
  
  public Map<String, Object> get(List<String> keys, String entry_type) {
    int hit_count = 0;
    int miss_count = 0;
    
    // Absent keys are left out of the result map. A key listed twice is counted twice below.
    Map<String, Object> results = this._memCache.getAllPresent(keys);
    for (String key : keys) {
      if (results.containsKey(key)) {
        hit_count++;
        continue;
      }
      
      miss_count++;
    }
    
    // Stats go to the caller's entry_type, not the weigher's type. An empty key list records
    // nothing and does not validate entry_type.
    if (hit_count > 0) {
      this._stats.hit(entry_type, hit_count);
    }
    
    if (miss_count > 0) {
      this._stats.miss(entry_type, miss_count);
    }
    
    return results;
  }
  
  public void invalidate(List<String> keys) {
    this._memCache.invalidateAll(keys);
  }
  
  public void purge() {
    // This must come before the reset. The removal listeners subtract weights as entries leave, so
    // resetting afterwards leaves every count at exactly zero.
    this._memCache.invalidateAll();
    
    // The removal listener subtracts each entry's weight; reset every byte count to zero as well.
    this._stats.getAll().forEach(
        statEntry -> this._stats.resetByteCount(statEntry.getName(), 0));
  }
  
  public CacheStats stats() {
    return this._stats;
  }
  
  private int weighCacheEntry(Object cacheEntry) {
    return this._weigher.size(cacheEntry);
  }
  
  private String cacheEntryEntryType(Object cacheEntry) {
    return this._weigher.entryType(cacheEntry);
  }
  
  private void removeCacheEntry(Object cacheEntry) {
    this._stats.addByteCount(this.cacheEntryEntryType(cacheEntry), -this.weighCacheEntry(cacheEntry));
  }
}
