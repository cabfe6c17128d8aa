package com.valdavio.cache

/**
 * loc gives each location a fixed code that does not depend on declaration order.
 */
public enum class EntryValueLocation(public val loc: Int) {
    // Value is stored inline in the entry
    INLINE(0x1),

    // Value is stored in a bucket file
    BUCKET(0x2),

    // Value is stored in a stream
    STREAM(0x3),
}
