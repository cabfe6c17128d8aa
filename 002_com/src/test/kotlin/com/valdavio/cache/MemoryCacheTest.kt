/*
 * Exercises two in-process caches. MemoryCache keeps its budget by a caller-supplied
 * CacheEntryWeigher and splits its stats by entry type. CaffeineDataShelf expires entries by a
 * per-entry or default time to live, read from an injected Clock. That clock returns a mutable
 * instant, so a test moves time by reassigning it instead of sleeping.
 */
package com.valdavio.cache

import java.io.OutputStream
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MemoryCacheTest {
    // The program hands in its own weigher; here an entry is a string whose length is its weight.
    private val weigher = object : CacheEntryWeigher {
        override fun size(cacheEntry: Any) = (cacheEntry as String).length
        // Text starting with q counts as QUERY and anything else as MODEL, so one cache holds both
        // types.
        override fun entryType(cacheEntry: Any) = if ((cacheEntry as String).startsWith("q")) EntryType.QUERY else EntryType.MODEL
    }

    @Test
    fun `cache stays under its weight and counts bytes, hits and misses per entry type`() {
        val cache = MemoryCache(100, weigher, 0)
        cache.set("a", "m".repeat(40))
        cache.set("b", "q".repeat(30))
        // Replacing a swaps its 40-byte weight for 50 rather than adding to it, so MODEL reads 50,
        // not 90.
        cache.set("a", "m".repeat(50))
        assertEquals(50L, cache.stats().getAll().single { it.name == EntryType.MODEL }.byteCount)
        // With 50 + 30 already held, 60 more would make 140 against the limit of 100, so something
        // is evicted; which keys survive is left open and read back below.
        cache.set("c", "m".repeat(60))

        val present = cache.get(listOf("a", "b", "c", "d"), EntryType.MODEL)
        val stats = cache.stats()
        // Whatever survived, the total byte count must equal the summed lengths of the values
        // returned, and d was never set.
        assertEquals(present.values.sumOf { it.toString().length }.toLong(), stats.byteCount)
        assertEquals(true, stats.byteCount in 1..100)
        val model = stats.getAll().single { it.name == EntryType.MODEL }
        // Each of the four keys asked for counts once, as a hit if returned and otherwise as a
        // miss, so hits plus misses is 4.
        assertEquals(listOf(present.size.toLong(), 4L - present.size), listOf(model.hits, model.misses))

        cache.purge()
        // stats was taken before purge and still reads 0 afterward, so it reflects the cache live
        // rather than as a snapshot.
        assertEquals(0L, stats.byteCount)
        assertEquals(emptyMap<String, Any>(), cache.get(listOf("a", "b", "c"), EntryType.MODEL))
    }

    @Test
    fun `caffeine shelf keeps each entry for its ttl`() {
        var now = Instant.parse("2026-01-01T00:00:00Z")
        val clock = object : Clock() {
            override fun instant() = now
            override fun getZone() = ZoneOffset.UTC
            override fun withZone(zone: java.time.ZoneId?) = this
        }
        // The ten-minute default applies to every entry set without its own duration.
        val shelf = CaffeineDataShelf(Duration.ofMinutes(10), clock)
        val writer = { text: String -> object : DataShelf.StreamWriter { override fun write(output: OutputStream) = output.write(text.toByteArray()) } }
        shelf.set("short", Duration.ofSeconds(1), writer("s"))
        shelf.set("long", writer("l"))
        shelf.set("gone", writer("g"))
        shelf.invalidate(setOf("gone"))

        now = now.plusSeconds(2)
        val read = mutableMapOf<String, String>()
        val found = shelf.getStreams(setOf("short", "long", "gone"), object : DataShelf.KeyAndStreamReader {
            override fun read(key: String, input: java.io.InputStream) { read[key] = String(input.readBytes()) }
        })
        // Two seconds in, short (1 s) has expired and gone was invalidated, so only long is found
        // and only long reaches the reader.
        assertEquals(setOf("long"), found)
        assertEquals(mapOf("long" to "l"), read)
        // long was written at the start with the 600 s default, so it expires at start + 600 s,
        // which is now + 598 s.
        assertEquals(now.plusSeconds(598), shelf.getEntries(setOf("long"))["long"]!!.expiresAt)
        shelf.purge()
        assertEquals(emptyMap<String, DataShelf.Entry>(), shelf.getEntries(setOf("long")))
    }
}
