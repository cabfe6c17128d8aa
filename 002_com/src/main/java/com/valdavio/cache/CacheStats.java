/*
 * Aggregates cache statistics across every entry type EntryType registers, with one CacheStatEntry
 * per type created up front so later lookups never add entries. Callers record hits, misses and
 * byte adjustments by type name, and an unknown name throws IllegalArgumentException from
 * getEntry. Totals are summed across all entries on each call, and capacity compares those bytes
 * with the fixed maximum.
 */
package com.valdavio.cache;

import java.util.Collection;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStats {
  private final long _max_bytes;
  private final ConcurrentHashMap<String, CacheStatEntry> _collector;
  
  public CacheStats(long max_bytes) {
    this._max_bytes = max_bytes;
    
    this._collector = new ConcurrentHashMap<>(32, 0.9f, 1);
    Enumeration<String> all_entry_types = EntryType.all();
    while (all_entry_types.hasMoreElements()) {
      String entry_type = all_entry_types.nextElement();
      this._collector.put(entry_type, new CacheStatEntry(entry_type));
    }
  }
  
  public void hit(String entry_type) {
    this.hit(entry_type, 1);
  }
  
  public void hit(String entry_type, long count) {
    this.getEntry(entry_type).hit(count);
  }
  
  public void miss(String entry_type) {
    this.miss(entry_type, 1);
  }
  
  public void miss(String entry_type, long count) {
    this.getEntry(entry_type).miss(count);
  }
  
  public Collection<CacheStatEntry> getAll() {
    return this._collector.values();
  }
  
  public long getByteCount() {
    // A parallelism threshold of Integer.MAX_VALUE makes reduceValues run sequentially in the
    // calling thread, summing each type's byte count.
    return this._collector
        .reduceValues(Integer.MAX_VALUE, CacheStatEntry::getByteCount, Long::sum);
  }
  
  public long getMaxByteCount() {
    return this._max_bytes;
  }
  
  public void addByteCount(String entryType, long adjustment) {
    this.getEntry(entryType).addByteCount(adjustment);
  }
  
  public void resetByteCount(String entryType, long bytes) {
    CacheStatEntry entry = this.getEntry(entryType);
    entry.resetByteCount(bytes);
  }
  
  public double getCapacity() {
    // With 512 bytes held and a 1024-byte maximum this returns 0.5; a maximum of 0 yields Infinity
    // or NaN, since double division does not throw.
    return (((double) this.getByteCount()) / ((double) this.getMaxByteCount()));
  }
  
  public double getAverageHitRate() {
    long hits = this._collector
        .reduceValues(Integer.MAX_VALUE, CacheStatEntry::getHits, Long::sum);
    double total = hits + this._collector
        .reduceValues(Integer.MAX_VALUE, CacheStatEntry::getMisses, Long::sum);
    // Pools all types' hits and misses before dividing, so busier types weigh more than they would
    // in a mean of the per-type rates.
    return (total == 0) ? 0 : (hits / total);
  }
  
  public double getAverageMissRate() {
    long hits = this._collector
        .reduceValues(Integer.MAX_VALUE, CacheStatEntry::getHits, Long::sum);
    double total = hits + this._collector
        .reduceValues(Integer.MAX_VALUE, CacheStatEntry::getMisses, Long::sum);
    return (total == 0) ? 0 : (1 - (hits / total));
  }
  
  private CacheStatEntry getEntry(String entry_type) {
    CacheStatEntry entry = this._collector.get(entry_type);
    if (null == entry) {
      throw new IllegalArgumentException(entry_type + " is not an allowed EntryType");
    }
    
    return entry;
  }
}
