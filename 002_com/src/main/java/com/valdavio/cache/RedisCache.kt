/*
 * Stores encrypted cache entries in Redis through Redisson, putting each value in one of three
 * places: inline in its metadata record, in a separate byte bucket, or in a binary stream. Which
 * place is used depends on how many bytes the writer produces. CacheKey turns each external key
 * into a metadata key, a value key and a stream key under one namespace prefix. Writes go through
 * set, which chains buffer stages so small values stop early and larger ones fall through. Reads
 * go through mget, whose Entry objects undo the encryption and the optional LZ4 compression. The
 * unencrypted and compare-and-set methods touch only value keys and never write metadata.
 */
package com.valdavio.cache

import com.valdavio.crypt.CryptAPI
import net.jpountz.lz4.LZ4FrameInputStream
import net.jpountz.lz4.LZ4FrameOutputStream
import org.redisson.api.BatchOptions
import org.redisson.api.RedissonClient
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Clock
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * clock supplies the createdAt stamp of each metadata record, to which Entry.expiresAt adds the
 * ttl.
 */
class RedisCache(
    private val client: RedissonClient,
    private val crypt: CryptAPI,
    private val keyNamespacePrefix: String,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * The entry is written only when use closes the pipeline, because the store callbacks and the
     * stream close hook write the metadata record; source must write all its bytes before
     * returning.
     */
    internal fun set(key: String, ttl: Long, entryType: String, source: DataSource) {
        val cacheKey = CacheKey(key, keyNamespacePrefix)
        val outputPipeline = buildOutputPipeline(cacheKey, entryType, ttl)
        try {
            outputPipeline.use { stream -> source.writeTo(stream) }
        } catch (e: Throwable) {
            // Entries stored by the buffer stages on that close hold incomplete data.
            client.keys.delete(cacheKey.metaKey, cacheKey.valueKey)
            throw e
        }
    }

    /**
     * Reads only metadata records, in one call; value bytes are fetched later by Entry.data. A key
     * stored under another entryType reads as missing, and result keys are mapped back to the
     * caller's keys.
     */
    internal fun mget(keys: Collection<String>, entryType: String): Map<String, Entry> {
        val cacheKeys = keys.map { CacheKey(it, keyNamespacePrefix) }
        return client.buckets.get<EntryData>(*cacheKeys.map { it.metaKey }.toTypedArray())
            .filter { it.value.entryType == entryType }
            .mapKeys { CacheKey.fromInternalKey(it.key).externalKey }
            .mapValues { Entry(it.key, it.value, client, crypt) }
    }

    internal fun msetUnencrypted(data: Map<String, String>, ttl: Long) {
        for ((k, v) in data) {
            val cacheKey = CacheKey(k, keyNamespacePrefix)
            // These strings share the value key with the byte buckets written by set, so the two
            // uses of one key overwrite each other; each key is a separate round trip.
            client.getBucket<String>(cacheKey.valueKey).set(v, ttl, TTL_TIME_UNIT)
        }
    }

    internal fun mgetUnencrypted(keys: Collection<String>): Map<String, String> {
        val cacheKeys = keys.map { CacheKey(it, keyNamespacePrefix) }
        return client.buckets.get<String>(*cacheKeys.map { it.valueKey }.toTypedArray())
            .mapKeys { CacheKey.fromInternalKey(it.key).externalKey }
    }

    internal fun compareAndSet(
        expected: Map<String, String?>,
        newValues: Map<String, String?>,
        ttl: Long,
    ): Map<String, Boolean> {
        // Mismatched key sets throw IllegalArgumentException before any Redis call.
        require(expected.keys.toSet() == newValues.keys.toSet()) {
            "Expected and new values must contain identical keys."
        }
        return expected.mapValues { (k, expectation) ->
            val cacheKey = CacheKey(k, keyNamespacePrefix)
            val newValue = newValues[k]
            // Example: expected {a: "1"}, new {a: "2"}; if the bucket holds "1" it becomes "2",
            // gets a ttl-second expiry, and a maps to true.
            val success = client.getBucket<String>(cacheKey.valueKey).compareAndSet(expectation, newValue)
            // The swap and the expiry are two separate calls. A key counts as updated only if both
            // return true; a key swapped to absent is deleted and has no expiry.
            success && (newValue == null || client.keys.expire(cacheKey.valueKey, ttl, TTL_TIME_UNIT))
        }
    }

    internal fun invalidate(keys: Collection<String>) {
        val cacheKeys = keys.map { CacheKey(it, keyNamespacePrefix) }
        val metaKeys = cacheKeys.map { it.metaKey }
        val valueKeys = cacheKeys.map { it.valueKey }
        // Stream data is left in place; deleteBinaryStreams removes it separately.
        client.keys.delete(*(metaKeys + valueKeys).toTypedArray())
    }

    internal fun deleteBinaryStreams(keys: Collection<String>) {
        val cacheKeys = keys.map { CacheKey(it, keyNamespacePrefix) }
        for (key in cacheKeys) {
            client.getBinaryStream(key.streamKey).delete()
        }
    }

    internal fun purge() {
        // Each pattern is the prefix, a colon, one key kind and '*', so every key of the three
        // kinds in this namespace is removed, whatever its TTL.
        client.keys.deleteByPattern("$keyNamespacePrefix:" + CacheKey.metaIdentifier + '*')
        client.keys.deleteByPattern("$keyNamespacePrefix:" + CacheKey.valueIdentifier + '*')
        client.keys.deleteByPattern("$keyNamespacePrefix:" + CacheKey.streamIdentifier + '*')
    }

    private fun buildOutputPipeline(
        cacheKey: CacheKey,
        entryType: String,
        ttl: Long,
    ): OutputStream {
        // Types already compressed skip the LZ4 stage, so their stream is flagged uncompressed;
        // for other types the stream receives LZ4 output and is flagged compressed.
        return if (EntryType.isCompressed(entryType)) {
            BuildLazyOutputStreamPipeline(
                stages = listOf(
                    inlineValueStage(cacheKey, entryType, ttl),
                    bucketValueStage(cacheKey, entryType, ttl, STREAM_THRESHOLD),
                ),
                finalStage = streamValueStage(cacheKey, entryType, ttl, compressed = false),
            )
        } else {
            // Thresholds rise from 2 KiB to 512 KiB, then 2 MiB of compressed bytes. A 1 MiB value
            // passes both first stages and is compressed; if the result fits in 2 MiB it becomes a
            // compressed bucket value, otherwise a compressed stream.
            BuildLazyOutputStreamPipeline(
                stages = listOf(
                    inlineValueStage(cacheKey, entryType, ttl),
                    bucketValueStage(cacheKey, entryType, ttl, COMPRESSED_VALUE_THRESHOLD),
                    compressedBucketStage(cacheKey, entryType, ttl),
                ),
                finalStage = streamValueStage(cacheKey, entryType, ttl, compressed = true),
            )
        }
    }

    /**
     * This stage sits before any LZ4 stage, so inline values are encrypted but never compressed,
     * and the ciphertext is kept inside the metadata record.
     */
    private fun inlineValueStage(
        cacheKey: CacheKey,
        entryType: String,
        ttl: Long,
    ): (OutputStream) -> OutputStream = { nextStream ->
        OverflowingBufferOutputStream(INLINE_VALUE_THRESHOLD, nextStream) { value ->
            storeInlineValue(cacheKey, entryType, ttl, crypt.encryptBytes(CRYPT_CONTEXT, value))
        }
    }

    private fun bucketValueStage(
        cacheKey: CacheKey,
        entryType: String,
        ttl: Long,
        bufferSize: Int,
    ): (OutputStream) -> OutputStream = { nextStream ->
        OverflowingBufferOutputStream(bufferSize, nextStream) { value ->
            storeBucketValue(cacheKey, entryType, ttl, crypt.encryptBytes(CRYPT_CONTEXT, value))
        }
    }

    /**
     * The LZ4 frame wraps the buffer, so the buffer counts compressed bytes and encryption is
     * applied after compression; readers must decrypt first and then decompress.
     */
    private fun compressedBucketStage(
        cacheKey: CacheKey,
        entryType: String,
        ttl: Long,
    ): (OutputStream) -> OutputStream = { nextStream ->
        LZ4FrameOutputStream(
            OverflowingBufferOutputStream(STREAM_THRESHOLD, nextStream) { value ->
                storeBucketValue(
                    key = cacheKey,
                    entryType = entryType,
                    ttl = ttl,
                    value = crypt.encryptBytes(CRYPT_CONTEXT, value),
                    compressed = true,
                )
            },
        )
    }

    /**
     * Runs only when the factory is invoked. It deletes the old metadata record and then clears
     * the old stream, so no reader follows a record into a stream being rewritten. On close, the
     * stream gets its expiry and only then is the metadata written pointing at it; on error, the
     * partial stream is deleted.
     */
    private fun streamValueStage(
        cacheKey: CacheKey,
        entryType: String,
        ttl: Long,
        compressed: Boolean,
    ): () -> OutputStream = {
        val binaryStream = client.getBinaryStream(cacheKey.streamKey)
        client.getBucket<EntryData>(cacheKey.metaKey).delete()
        binaryStream.delete()
        CloseCallbackOutputStream(
            out = crypt.encryptOutputStream(
                CRYPT_CONTEXT,
                BufferedOutputStream(binaryStream.outputStream, OUTPUT_BUFFER_SIZE),
            ),
            onClose = {
                binaryStream.expire(ttl, TTL_TIME_UNIT)
                storeStreamValue(cacheKey, entryType, ttl, compressed)
            },
            onError = { binaryStream.delete() },
        )
    }

    private fun storeInlineValue(key: CacheKey, entryType: String, ttl: Long, value: ByteArray) {
        val bucket = client.getBucket<EntryData>(key.metaKey)
        val entry = EntryData.withInlineValue(entryType, ttl, clock.instant(), value)
        // The whole value lives in this one record, so a single TTL covers it.
        bucket.set(entry, ttl, TTL_TIME_UNIT)
    }

    private fun storeBucketValue(key: CacheKey, entryType: String, ttl: Long, value: ByteArray, compressed: Boolean = false) {
        // IN_MEMORY_ATOMIC sends both writes as one atomic batch, so a reader never sees metadata
        // without its value bucket, or the reverse; both get the same ttl.
        val batch = client.createBatch(BatchOptions.defaults().executionMode(BatchOptions.ExecutionMode.IN_MEMORY_ATOMIC))
        batch.getBucket<ByteArray>(key.valueKey).setAsync(value, ttl, TTL_TIME_UNIT)
        // Only the LZ4 stage passes compressed = true.
        val entry = EntryData.withBucketValue(entryType, ttl, clock.instant(), compressed, key.valueKey)
        batch.getBucket<EntryData>(key.metaKey).setAsync(entry, ttl, TTL_TIME_UNIT)
        batch.execute()
    }

    private fun storeStreamValue(key: CacheKey, entryType: String, ttl: Long, compressed: Boolean) {
        val bucket = client.getBucket<EntryData>(key.metaKey)
        // The record's value key holds the stream key, which Entry reads back for STREAM entries.
        val entry = EntryData.withStreamValue(entryType, ttl, clock.instant(), compressed, key.streamKey)
        bucket.set(entry, ttl, TTL_TIME_UNIT)
    }

    /**
     * Wraps one metadata record read by mget; no value bytes are loaded until data is called.
     */
    class Entry(
        val key: String,
        private val entry: EntryData,
        private val client: RedissonClient,
        private val crypt: CryptAPI,
    ) {
        val entryType = entry.entryType
        val ttl = entry.ttl
        val createdAt = entry.createdAt

        fun data(): InputStream {
            // Reverses the write order: bytes were compressed (if flagged) and then encrypted, so
            // they are decrypted first and decompressed second.
            return decompressed(decrypted(dataStream()))
        }

        fun expiresAt(): Instant {
            // ttl is in seconds, matching TTL_TIME_UNIT; created at time T with ttl 600, the entry
            // expires at T plus 10 minutes.
            return createdAt.plusSeconds(ttl)
        }

        fun isExpiredAt(date: Instant): Boolean {
            return entry.isExpiredAt(date)
        }

        // Returns a stream that reads data from cache, but data is still encrypted and possibly compressed
        private fun dataStream(): InputStream = when (entry.entryValueLocation) {
            EntryValueLocation.INLINE -> ByteArrayInputStream(entry.value)
            // The value bucket is a separate key, so its bytes are fetched at call time rather
            // than with the metadata.
            EntryValueLocation.BUCKET -> ByteArrayInputStream(client.getBucket<ByteArray>(entry.valueKey).get())
            EntryValueLocation.STREAM -> {
                // For STREAM entries, valueKey holds the stream key.
                val binaryStream = client.getBinaryStream(entry.valueKey)
                BufferedInputStream(binaryStream.inputStream, INPUT_BUFFER_SIZE)
            }
        }

        private fun decrypted(stream: InputStream): InputStream = crypt.decryptInputStream(CRYPT_CONTEXT, stream)
        private fun decompressed(stream: InputStream) = if (entry.compressed) LZ4FrameInputStream(stream) else stream

        companion object {
            private const val INPUT_BUFFER_SIZE = 1024 * 1024
        }
    }

    companion object {
        /**
         * Buffer size of the inline stage, in bytes.
         */
        const val INLINE_VALUE_THRESHOLD = 2 * 1024
        /**
         * Buffer size of the plain bucket stage for types not already compressed; anything larger
         * is LZ4-compressed.
         */
        const val COMPRESSED_VALUE_THRESHOLD = 512 * 1024
        /**
         * Last buffer before the stream: it counts compressed bytes for normal types and raw bytes
         * for types already compressed.
         */
        const val STREAM_THRESHOLD = 2 * 1024 * 1024

        const val OUTPUT_BUFFER_SIZE = 1024 * 1024

        /**
         * Every ttl here is in seconds, which Entry.expiresAt also assumes.
         */
        val TTL_TIME_UNIT = TimeUnit.SECONDS
        /**
         * The same context is used for every encrypt and decrypt in this class, so writer and
         * reader must agree on it.
         */
        val CRYPT_CONTEXT = "redis".toByteArray()
    }
}
