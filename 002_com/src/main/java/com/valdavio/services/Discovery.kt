package com.valdavio.services

import com.valdavio.configuration.interfaces.EnvironmentInterface

class Discovery(private val env: EnvironmentInterface) {
    /**
     * Discover a resource
     */
    fun discover(type: DiscoveryType): String? {
        return env[type.key]
    }

    /**
     * Discover a resource and fall back to the default if it doesn't exist
     */
    fun discoverWithDefault(type: DiscoveryType): String {
        // A missing key falls back to the entry's localhost default, so this never returns null.
        return env[type.key] ?: type.default
    }
}
