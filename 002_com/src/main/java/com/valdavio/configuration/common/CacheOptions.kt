package com.valdavio.configuration.common

/**
 * Provides mapping options between cache config section and the command line.
 */
object CacheOptions {
    /**
     * Keys may nest deeper than section.key, as in cache.legacy.memory.size.
     */
    val configurationMap = mapOf(
        "cache.legacy.memory.size" to "in_memory_cache_size",
        "cache.legacy.disk.size" to "on_disk_cache_size",
        "cache.redis.config_file" to "redis_cache_config_file"
    )
}
