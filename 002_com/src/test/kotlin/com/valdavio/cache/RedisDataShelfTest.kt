/*
 * Runs RedisDataShelf and RedisOperationalCache against a Redis server on localhost through a
 * pooled Redisson client, with every key under a random prefix. Each shelf or cache gets a
 * CryptAPI built from a fresh random master key, so no two instances share a key. The tests read
 * the raw Redis buckets through CacheKey's meta and value keys. They check where and how values
 * are stored, their time to live, encryption and compare-and-set results. They also check that a
 * failed write or decrypt leaves no entry or reaches the error handler.
 */
package com.valdavio.cache

import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.crypt.CryptAPI
import com.valdavio.keystore.KeyStoreConfiguration
import com.valdavio.keystore.KeyStoreFactory
import com.valdavio.services.RedissonClientPool
import java.io.OutputStream
import java.time.Duration
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RedisDataShelfTest {
    private val client = RedissonClientPool.getClient("redis://127.0.0.1:6379")
    /**
     * JUnit makes a new instance for each test, so each test writes under its own prefix.
     */
    private val prefix = "test-" + UUID.randomUUID()

    private fun crypt(): CryptAPI {
        // A random 32-byte master key on each call means shelves built from separate calls can't
        // read each other's data, which the decrypt test relies on.
        val env = mutableMapOf("looker_master_key" to Base64.getEncoder().encodeToString(Random.nextBytes(32)))
        val config = KeyStoreConfiguration(object : EnvironmentInterface {
            override fun internalGet(key: String) = env[key]
        })
        // The EKEK is made from the master key already in env and stored back into env; config
        // sees it because its environment reads the map on each lookup.
        env["looker_redis_ekek"] = KeyStoreFactory(config).generateEkekString()
        return CryptAPI.create(KeyStoreFactory(config).create("redis"), "AES-GCM")
    }

    private fun writer(bytes: ByteArray) = object : DataShelf.StreamWriter {
        override fun write(output: OutputStream) = output.write(bytes)
    }

    @Test
    fun `encrypted shelf stores each size in its tier and reads it back`() {
        val errors = mutableListOf<String>()
        val shelf = RedisDataShelf.Builder(prefix, Duration.ofMinutes(5), client, crypt())
            .addErrorHandler { msg, _ -> errors.add(msg) }
            .build()
        val small = "small value".toByteArray()
        // 100 KiB of random bytes won't compress, so this value is expected in a bucket, stored
        // uncompressed.
        val bucket = Random.nextBytes(100 * 1024)
        // 12 bytes × 100,000 is 1.2 MB of one repeated row, which compresses well, so it is
        // expected in a bucket marked compressed.
        val compressible = "row,of,text\n".repeat(100_000).toByteArray()
        shelf.set("small", writer(small))
        shelf.set("bucket", Duration.ofSeconds(30), writer(bucket))
        shelf.set("lz4", writer(compressible))

        val read = mutableMapOf<String, ByteArray>()
        shelf.getStreams(setOf("small", "bucket", "lz4", "absent"), object : DataShelf.KeyAndStreamReader {
            override fun read(key: String, input: java.io.InputStream) { read[key] = input.readAllBytes() }
        })
        // absent was never set, so the reader is never called for it.
        assertEquals(setOf("small", "bucket", "lz4"), read.keys)
        assertArrayEquals(small, read["small"])
        assertArrayEquals(bucket, read["bucket"])
        assertArrayEquals(compressible, read["lz4"])

        // Reads the metadata record straight from Redis, bypassing the shelf, to see the stored
        // layout.
        val meta = { key: String -> client.getBucket<EntryData>(CacheKey(key, prefix).metaKey).get() }
        assertEquals(EntryValueLocation.INLINE, meta("small").entryValueLocation)
        // The inline value is stored encrypted, so the plain text must not appear in the stored
        // bytes.
        assertFalse(String(meta("small").value!!).contains("small value"))
        assertEquals(listOf(EntryValueLocation.BUCKET, false), meta("bucket").let { listOf(it.entryValueLocation, it.compressed) })
        assertEquals(listOf(EntryValueLocation.BUCKET, true), meta("lz4").let { listOf(it.entryValueLocation, it.compressed) })
        // The stored bytes must be under a tenth of the 1.2 MB input, about 120 KB.
        assertTrue(client.getBucket<ByteArray>(CacheKey("lz4", prefix).valueKey).size() < compressible.size / 10)
        val entry = shelf.getEntries(setOf("bucket"))["bucket"]!!
        // The per-entry 30 s, not the 5-minute default, sets the recorded expiry.
        assertEquals(Duration.ofSeconds(30), Duration.between(entry.createdAt, entry.expiresAt))
        // Redisson reports the remaining time to live in milliseconds, so a fresh 30 s key reads
        // between 1 and 30,000.
        assertTrue(client.keys.remainTimeToLive(CacheKey("bucket", prefix).metaKey) in 1..30_000)

        shelf.invalidate(setOf("small"))
        assertEquals(setOf("bucket", "lz4"), shelf.getEntries(setOf("small", "bucket", "lz4")).keys)
        shelf.purge()
        assertEquals(emptySet<String>(), shelf.getEntries(setOf("bucket", "lz4")).keys)
        // A run with no failures must never reach the error handler.
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun `a value another key cannot decrypt is reported and read as an IOException`() {
        val shelf = RedisDataShelf.Builder(prefix, Duration.ofMinutes(5), client, crypt()).build()
        shelf.set("k", writer("secret".toByteArray()))
        val errors = mutableListOf<String>()
        val other = RedisDataShelf.Builder(prefix, Duration.ofMinutes(5), client, crypt())
            .addErrorHandler { msg, _ -> errors.add(msg) }.build()

        // other is built from a new crypt(), so it has a different random master key, and reading
        // k must fail with IOException.
        assertThrows(java.io.IOException::class.java) { other.getEntries(setOf("k"))["k"]!!.stream().readAllBytes() }
        // The failure also reaches the error handler, with exactly this message.
        assertEquals(listOf("Could not decrypt cached data"), errors)
        shelf.purge()
    }

    @Test
    fun `operational cache sets with ttl and compares and sets per key`() {
        val cache = RedisOperationalCache(client, crypt(), prefix)
        // 60 is taken as seconds, as the TTL check below allows at most 60,000 ms.
        cache.set(mapOf("a" to "1", "b" to "2"), 60)
        assertEquals(mapOf("a" to "1", "b" to "2"), cache.get(listOf("a", "b", "c")))
        assertTrue(client.keys.remainTimeToLive(CacheKey("a", prefix).valueKey) in 1..60_000)

        // Each key is compared on its own. a matches 1 and is set. b expects 9 but holds 2 and is
        // left alone. c expects absence (null), is unset and so is created.
        val result = cache.compareAndSet(mapOf("a" to "1", "b" to "9", "c" to null), mapOf("a" to "10", "b" to "20", "c" to "3"), 60)
        assertEquals(mapOf("a" to true, "b" to false, "c" to true), result)
        assertEquals(mapOf("a" to "10", "b" to "2", "c" to "3"), cache.get(listOf("a", "b", "c")))
        // An expected map and a new map with different key sets are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { cache.compareAndSet(mapOf("a" to "10"), mapOf("b" to "1"), 60) }

        cache.invalidate(listOf("a"))
        assertEquals(setOf("b", "c"), cache.get(listOf("a", "b", "c")).keys)
        cache.purge()
        assertEquals(emptyMap<String, String>(), cache.get(listOf("b", "c")))
    }

    @Test
    fun `operational cache compare-and-set to absent deletes the key and answers true`() {
        val cache = RedisOperationalCache(client, crypt(), prefix)
        cache.set(mapOf("a" to "1"), 60)
        // A null new value deletes the key, and the swap still answers true because the expected
        // value matched.
        assertEquals(mapOf("a" to true), cache.compareAndSet(mapOf("a" to "1"), mapOf("a" to null), 60))
        assertEquals(emptyMap<String, String>(), cache.get(listOf("a")))
        cache.purge()
    }

    @Test
    fun `a write whose source fails part way leaves no entry`() {
        val shelf = RedisDataShelf.Builder(prefix, Duration.ofMinutes(5), client, crypt()).build()
        // The writer's exception comes out of set, and the partial bytes already written must not
        // become an entry.
        assertThrows(java.io.IOException::class.java) {
            shelf.set("k", object : DataShelf.StreamWriter {
                override fun write(output: OutputStream) {
                    output.write("partial".toByteArray())
                    throw java.io.IOException("source failed")
                }
            })
        }
        assertEquals(emptySet<String>(), shelf.getEntries(setOf("k")).keys)
        shelf.purge()
    }
}
