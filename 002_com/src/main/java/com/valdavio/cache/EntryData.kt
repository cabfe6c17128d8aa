package com.valdavio.cache

import java.io.Serializable
import java.time.Instant

/**
 * This is the data stored "raw" for a cache entry.
 * @param entryType the type of this entry
 * @param entryValueLocation the location the value has for this entry
 * @param ttl the time to live for this entry
 * @param createdAt the time the entry was created
 * @param value the value if the entry is inline
 * @param valueKey the key if the entry value is in a bucket file or a stream
 * @param compressed indicates if the value is compressed e.g. when stored in a bucket file or a stream
 */
public data class EntryData(
    public val entryType: String,
    public val entryValueLocation: EntryValueLocation,
    public val ttl: Long,
    public val createdAt: Instant,
    val compressed: Boolean = false,
    val value: ByteArray? = null,
    val valueKey: String? = null,
) : Serializable {

    /**
     * ttl is in seconds and the check is strict. For example, with createdAt 10:00:00 and ttl 60,
     * the entry is not expired at 10:01:00 but is at 10:01:01.
     */
    public fun isExpiredAt(date: Instant): Boolean =
        date > createdAt.plusSeconds(ttl)

    /**
     * The factories keep location and payload consistent: only INLINE sets value, and only BUCKET
     * and STREAM set valueKey.
     */
    public companion object {
        // compressed stays false, because inline bytes are stored as given.
        public fun withInlineValue(
            entryType: String,
            ttl: Long,
            now: Instant,
            value: ByteArray,
        ): EntryData =
            EntryData(
                entryType = entryType,
                entryValueLocation = EntryValueLocation.INLINE,
                ttl = ttl,
                createdAt = now,
                value = value,
            )

        // value stays null, so the bytes must be looked up by valueKey.
        public fun withBucketValue(
            entryType: String,
            ttl: Long,
            now: Instant,
            compressed: Boolean,
            valueKey: String,
        ): EntryData =
            EntryData(
                entryType = entryType,
                entryValueLocation = EntryValueLocation.BUCKET,
                ttl = ttl,
                createdAt = now,
                compressed = compressed,
                valueKey = valueKey,
            )

        // Same fields as a bucket entry, with only the location differing.
        public fun withStreamValue(
            entryType: String,
            ttl: Long,
            now: Instant,
            compressed: Boolean,
            valueKey: String,
        ): EntryData =
            EntryData(
                entryType = entryType,
                entryValueLocation = EntryValueLocation.STREAM,
                ttl = ttl,
                createdAt = now,
                compressed = compressed,
                valueKey = valueKey,
            )
    }
}
