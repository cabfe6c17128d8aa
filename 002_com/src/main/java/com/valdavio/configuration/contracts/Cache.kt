/*
 * Builds cache sizing settings from the cache node. Unlike the optional sections, it calls Utils
 * without isOptional and never returns null.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Cache(
    val legacyDiskSize: Int,
    val legacyMemorySize: Int,
    val redisConfigFile: String?
) {
    companion object {
        private const val KLASS_KEY = "cache"
        private const val LEGACY_DISK_SIZE_KEY = "legacy.disk.size"
        private const val LEGACY_MEMORY_SIZE_KEY = "legacy.memory.size"
        private const val REDIS_CONFIG_FILE_KEY = "redis.config_file"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Cache {
            val validatedPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            // Each constant is appended after a dot, so dotted keys such as legacy.disk.size reach
            // nested nodes. Missing sizes throw, while a missing Redis file becomes null.
            return Cache(
                configuration.getInt("$validatedPrefix.$LEGACY_DISK_SIZE_KEY"),
                configuration.getInt("$validatedPrefix.$LEGACY_MEMORY_SIZE_KEY"),
                configuration.getString("$validatedPrefix.$REDIS_CONFIG_FILE_KEY")
            )
        }
    }
}
