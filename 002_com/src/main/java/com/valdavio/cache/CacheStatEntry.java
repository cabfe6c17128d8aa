/*
 * Keeps per-entry-type counters for cache hits, misses and bytes held, each in a LongAdder so
 * concurrent callers add without locking. The constructor accepts only names that EntryType
 * registers, and both rates are derived from the two counters on each read.
 */
package com.valdavio.cache;

import java.util.concurrent.atomic.LongAdder;

public class CacheStatEntry {
  private final String _name;
  private final LongAdder _hits = new LongAdder();
  private final LongAdder _misses = new LongAdder();
  private final LongAdder _byteCount = new LongAdder();
  
  public CacheStatEntry(String name) {
    if (!EntryType.isAllowed(name)) {
      throw new IllegalArgumentException(name + " is not a valid EntryType");
    }
    
    this._name = name;
  }
  
  public String getName() {
    return this._name;
  }
  
  public void hit(long count) {
    this._hits.add(count);
  }
  
  public long getHits() {
    return this._hits.sum();
  }
  
  public double getHitRate() {
    long hits = this.getHits();
    double total = hits + this.getMisses();
    // With 3 hits and 1 miss, total is 4.0 and the rate is 0.75. Because total is a double, the
    // division is floating point, and zero traffic returns 0 rather than NaN.
    return (total == 0) ? 0 : (hits / total);
  }
  
  public void miss(long count) {
    this._misses.add(count);
  }
  
  public long getMisses() {
    return this._misses.sum();
  }
  
  public double getMissRate() {
    long hits = this.getHits();
    double total = hits + this.getMisses();
    return (total == 0) ? 0 : (1 - (hits / total));
  }
  
  public long getByteCount() {
    return this._byteCount.sum();
  }
  
  public void addByteCount(long count) {
    this._byteCount.add(count);
  }
  
  public void resetByteCount(long count) {
    this._byteCount.reset();
    this._byteCount.add(count);
  }
}
