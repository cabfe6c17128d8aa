/*
 * Adapts a Redis-backed cache to the DataShelf interface and routes Redis and decryption failures
 * to error-handler callbacks. The Builder makes a RedisCache from a Redisson client, crypt and
 * clock, and adds a logging handler after any user handlers. Reads go through getEntries, which
 * wraps each cached entry so that its stream reports failures through the shelf's handleError.
 * Writes pass the caller's StreamWriter to the cache as a DataSource. Failures in getEntries,
 * invalidate and purge are reported and then swallowed, while write and stream-read failures are
 * reported and rethrown as IOException.
 */
package com.valdavio.cache

import com.valdavio.crypt.CryptAPI
import mu.KotlinLogging
import org.redisson.api.RedissonClient
import org.redisson.client.RedisException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.time.Clock
import java.time.Duration
import java.time.Instant

private val logger = KotlinLogging.logger {  }

class RedisDataShelf internal constructor(
    private val name: String,
    private val cache: RedisCache,
    private val defaultTtl: Duration,
    private val errorHandlers: List<(String, Exception) -> Unit>
) : DataShelf {
    companion object {
        /**
         * Passed as the entry type to both mget and set, so reads and writes use the same value.
         */
        const val ENTRY_TYPE = "DATA_SHELF"
    }
    
    class Entry internal constructor(
        private val shelf: RedisDataShelf,
        private val redisEntry: RedisCache.Entry
    ) : DataShelf.Entry {
        override val createdAt: Instant = redisEntry.createdAt
        /**
         * Computed once when the Entry is built, so later changes to the underlying entry are not
         * reflected here.
         */
        override val expiresAt: Instant = redisEntry.expiresAt()
    
        /**
         * Each call wraps redisEntry.data() in a new translating stream whose errors are reported
         * through the owning shelf.
         */
        override fun stream(): InputStream =
            ErrorTranslatingInputStream(redisEntry.data(), shelf::handleError)
    }
    
    class ErrorTranslatingInputStream internal constructor(
        input: InputStream,
        private val handleError: (String, Exception) -> Unit
    ) : FilterInputStream(input) {
        override fun read() = translateReadErrors { super.read() }
    
        override fun read(b: ByteArray) = translateReadErrors { super.read(b) }
    
        override fun read(b: ByteArray, off: Int, len: Int) =
            translateReadErrors { super.read(b, off, len) }
    
        // Decryption failures while closing are ignored
        override fun close() {
            try {
                super.close()
            }
            catch (e: GeneralSecurityException) {}
        }
    
        /**
         * Both failure kinds go to the handlers and are then rethrown as IOException with the same
         * message, so readers only have to handle IOException.
         */
        private fun translateReadErrors(read: () -> Int) =
            try { read() }
            catch (e: GeneralSecurityException) {
                val msg = "Could not decrypt cached data"
                handleError(msg, e)
                throw IOException(msg, e)
            }
            catch (e: RedisException) {
                val msg = "Error reading entry data"
                handleError(msg, e)
                throw IOException(msg, e)
            }
    }
    
    data class Builder @JvmOverloads constructor(
        var name: String,
        var defaultTtl: Duration,
        var client: RedissonClient,
        var crypt: CryptAPI,
        private var errorHandlers: MutableList<(String, Exception) -> Unit> = mutableListOf()
    ) {
        /**
         * Read only when build() runs, so it must be set before building.
         */
        var clock: Clock = Clock.systemUTC()
        
        fun addErrorHandler(handler: (String, Exception) -> Unit): Builder {
            errorHandlers.add(handler)
            return this
        }
        
        fun build() = RedisDataShelf(
            name,
            RedisCache(client, crypt, name, clock),
            defaultTtl,
            errorHandlers + { msg, exc ->
                logger.error { "$name DataShelf: $msg: ${exc.stackTraceToString()}" }
            }
        )
    }
    
    override fun getEntries(keys: Set<String>): Map<String, Entry> {
        return try {
            val entries = cache.mget(keys, ENTRY_TYPE)
            entries.mapValues { (_, redisEntry) -> Entry(this, redisEntry) }
        }
        catch (ex: RedisException) {
            handleError("Error getting entry", ex)
            // A Redis failure looks like a miss for every requested key once the handlers have
            // run.
            emptyMap()
        }
    }
    
    override fun set(key: String, writer: DataShelf.StreamWriter) {
        set(key, defaultTtl, writer)
    }
    
    override fun set(key: String, ttl: Duration, writer: DataShelf.StreamWriter) {
        try {
            // Converts to whole seconds by truncating, so 1500 ms becomes 1 and any TTL under one
            // second becomes 0.
            cache.set(key, ttl.toMillis() / 1000, ENTRY_TYPE, object : DataSource {
                override fun writeTo(output: OutputStream) {
                    writer.write(output)
                }
            })
        }
        catch (ex: RedisException) {
            val msg = "Error setting entry"
            handleError(msg, ex)
            // Unlike reads, a failed write is rethrown so that the caller knows the value was not
            // stored.
            throw IOException(msg, ex)
        }
    }
    
    override fun invalidate(keys: Set<String>) {
        try {
            cache.invalidate(keys)
        }
        catch (ex: RedisException) {
            handleError("Error invalidating keys", ex)
        }
    }
    
    override fun purge() {
        try {
            cache.purge()
        }
        catch (ex: RedisException) {
            handleError("Error purging", ex)
        }
    }
    
    @Suppress("TooGenericExceptionCaught")
    internal fun handleError(message: String, ex: Exception) {
        // Each handler runs in its own try block, so a handler that throws is logged and the
        // remaining handlers still run.
        errorHandlers.forEach {
            try {
                it(message, ex)
            }
            catch (handlerException: Exception) {
                logger.error(handlerException) { "$name DataShelf: Error invoking error handler" }
            }
        }
    }
}
