/*
 * Keeps byte payloads in an in-process Caffeine cache keyed by string, each stamped with creation
 * and expiry instants from the injected clock. A writer fills a memory buffer that becomes an
 * Entry. Reads return only present entries whose expiry has not yet arrived.
 */
package com.valdavio.cache

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

class CaffeineDataShelf(
    private val defaultTtl: Duration,
    private val clock: Clock,
) : DataShelf {

    data class Entry(
        override val createdAt: Instant,
        override val expiresAt: Instant,
        private val data: ByteArray,
    ) : DataShelf.Entry {
        override fun stream(): InputStream =
            ByteArrayInputStream(data)
    }

    /**
     * Caffeine removes each entry defaultTtl after it is written and holds at most about 100
     * entries, whatever the entry's own expiresAt says.
     */
    private val cache: Cache<String, Entry> = Caffeine.newBuilder()
        .expireAfterWrite(defaultTtl.toMillis(), TimeUnit.MILLISECONDS)
        .maximumSize(100)
        .build()

    override fun getEntries(
        keys: Set<String>,
    ): Map<String, Entry> {
        val now = clock.instant()
        // Absent and expired keys are left out of the result. An entry set at t with a 5-minute
        // ttl is excluded from t+5m onward.
        return keys
            .mapNotNull { key ->
                cache.getIfPresent(key)?.let { key to it }
            }
            .filter { (_, entry) -> now < entry.expiresAt }
            .toMap()
    }

    override fun set(key: String, writer: DataShelf.StreamWriter) = set(key, defaultTtl, writer)

    override fun set(
        key: String,
        ttl: Duration,
        writer: DataShelf.StreamWriter,
    ) {
        val now = clock.instant()
        val buffer = ByteArrayOutputStream()
        // If the writer throws, nothing is stored and any earlier entry for the key stays.
        writer.write(buffer)
        val entry = Entry(
            createdAt = now,
            expiresAt = now + ttl,
            data = buffer.toByteArray(),
        )
        cache.put(key, entry)
    }

    override fun invalidate(keys: Set<String>) {
        cache.invalidateAll(keys)
    }

    override fun purge() {
        cache.invalidateAll()
    }
}
