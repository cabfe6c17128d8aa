package com.valdavio.services

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.redisson.Redisson
import org.redisson.api.RedissonClient
import org.redisson.config.Config
import org.redisson.config.TransportMode

/**
 * Fully configured RedissonClient helper and singleton pool.
 * The pool is protected with synchronization so that it will be thread safe.
 */
object RedissonClientPool {
    private const val NETTY_THREADS = 64
    private const val RETRY_ATTEMPTS = 2
    private const val IDLE_THREADS = 12
    private val pool = ConcurrentHashMap<String, RedissonClient>()

    /**
     * Get a client from the pool. If one doesn't exist, create it.
     *
     * @param uri (required) the redis:// URI for the client instance
     * @return A fully configured RedissonClient
     */
    @Synchronized
    fun getClient(uri: String): RedissonClient {
        // Validation runs first so an invalid URI never gets a pool entry.
        if (!isValidURI(uri)) {
            logger.error { "Invalid ${redactUri(uri)}" }
            throw InvalidRedisURLException(redactUri(uri))
        }
        // Keyed on the full URI string, so different credentials or spellings give separate
        // clients. If createClient throws, nothing is stored and the next call tries again.
        return pool.computeIfAbsent(uri) { createClient(uri) }
    }

    /**
     * Shutdown all instances in the client pool.
     */
    @Synchronized
    fun shutdown() {
        pool.forEach { (uri: String, client: RedissonClient) ->
            logger.info { "Shutting down client for ${redactUri(uri)}" }
            // Each failure is caught so one client cannot stop the rest from shutting down.
            try {
                client.shutdown()
            } catch (e: Exception) {
                logger.warn { "Exception thrown when shutting down ${redactUri(uri)}: ${e.message}" }
            }
        }
        // Cleared afterwards, so a later getClient builds fresh clients.
        pool.clear()
    }

    /**
     * Create a RedissonClient for a given URI. This also parses out the auth payload if it exists.
     *
     * @param uri (required) the redis:// URI for the client instance
     * @return A fully configured RedissonClient
     */
    private fun createClient(uri: String): RedissonClient {
        logger.info { "Creating client for ${redactUri(uri)}" }
        // Credentials go to the config separately because the address is rebuilt without them.
        val (redissonAddress, password) = parseUriPassword(uri)
        val redissonConfig = Config().apply {
            isUseScriptCache = true
            nettyThreads = NETTY_THREADS
            transportMode = bestTransportMode()
            useSingleServer().apply {
                retryAttempts = RETRY_ATTEMPTS
                connectionMinimumIdleSize = IDLE_THREADS
                address = redissonAddress
                // Without userInfo, Redisson's default password setting is kept.
                if (null != password) this.password = password
            }
        }
        logger.info { "using TransportMode: ${redissonConfig.transportMode.name}" }
        return try {
            Redisson.create(redissonConfig)
        } catch (e: Exception) {
            logger.error { "Failed to create client for ${redactUri(uri)}: ${e.message}" }
            throw RedisConnectionFailed(redactUri(uri), e.message)
        }
    }

    /**
     * Determine if a transport mode exists
     */
    private fun isTransportAvailable(nettyTransportClassName: String): Boolean {
        logger.debug { "Checking availability of $nettyTransportClassName" }
        var classLoaded: Class<*>
        try {
            // initialize=false only checks that the class exists without running its static setup.
            classLoaded = Class.forName(nettyTransportClassName, false, javaClass.classLoader)
            val m = classLoaded.getDeclaredMethod("isAvailable")
            // isAvailable is static, so there is no receiver. The result is untyped, hence the
            // comparison with true.
            if (m.invoke(null) == true) {
                return true
            }
        } catch (e: ClassNotFoundException) {
            logger.debug { "$nettyTransportClassName not found" }
        }
        logger.info { "$nettyTransportClassName not available" }
        return false
    }

    /**
     * Reflect on and determine the best transport mode for the host system
     */
    private fun bestTransportMode(): TransportMode {
        // Preference order is epoll, then kqueue, then NIO, which always works.
        val epollChannel = "io.netty.channel.epoll.Epoll"
        if (isTransportAvailable(epollChannel)) {
            return TransportMode.EPOLL
        }
        val nettyKQueue = "io.netty.channel.kqueue.KQueue"
        return if (isTransportAvailable(nettyKQueue)) {
            TransportMode.KQUEUE
        } else TransportMode.NIO
    }

    /**
     * Validate the provided URI
     */
    private fun isValidURI(uri: String): Boolean {
        return try {
            val u = URI(uri)
            u.port != -1 && "redis" == u.scheme
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Pull out scheme, host, port and auth info from the uri
     */
    private fun parseUriPassword(uri: String): Pair<String, String?> {
        val u = URI(uri)
        val redissonUri = URI(
            u.scheme,
            null,
            u.host,
            u.port,
            u.path,
            u.query,
            u.fragment
        ).toString()
        val password = u.userInfo?.substringAfter(':')
        return Pair(redissonUri, password)
    }

    /**
     * Hide the auth info of the uri so it can be logged
     */
    private fun redactUri(uri: String): String {
        return try {
            val u = URI(uri)
            // Credentials are replaced with ***, also in unparseable input.
            if (u.userInfo == null) uri
            else URI(u.scheme, "***", u.host, u.port, u.path, u.query, u.fragment).toString()
        } catch (e: Exception) {
            uri.replace(Regex("//.*@"), "//***@")
        }
    }
}
