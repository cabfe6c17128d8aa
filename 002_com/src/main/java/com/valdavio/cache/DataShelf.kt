/*
 * Declares a keyed store of byte streams with creation and expiry times, written through a
 * StreamWriter and read back as entries or through a reader callback.
 */
package com.valdavio.cache

import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.time.Instant

public interface DataShelf {

    public interface Entry {
        public val createdAt: Instant
        public val expiresAt: Instant
        public fun stream(): InputStream
    }

    public interface KeyAndStreamReader {
        public fun read(key: String, input: InputStream)
    }

    public interface StreamWriter {
        public fun write(output: OutputStream)
    }

    public fun getEntries(keys: Set<String>): Map<String, Entry>

    /**
     * Special case of [getEntries] for use with the [KeyAndStreamReader] interface.
     */
    public fun getStreams(keys: Set<String>, reader: KeyAndStreamReader): Set<String> {
        // Keys with no entry are simply absent here, so the returned set can be smaller than the
        // requested one.
        val entries = getEntries(keys)
        entries.forEach { (key, entry) ->
            entry.stream().use {
                reader.read(key, it)
            }
        }
        return entries.keys
    }

    /**
     * Writes an entry with the defined max time to live
     */
    public fun set(
        key: String,
        ttl: Duration,
        writer: StreamWriter,
    )

    public fun set(
        key: String,
        writer: StreamWriter,
    )

    public fun invalidate(keys: Set<String>)

    public fun purge()
}
