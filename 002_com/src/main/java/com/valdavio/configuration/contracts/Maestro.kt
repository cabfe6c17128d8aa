/*
 * Builds an immutable Maestro setting from a hierarchical configuration by reading one boolean
 * flag under a validated child prefix; the private constructor leaves create as the only way to
 * get an instance.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Configuration for Maestro.
 *
 * @property enabled Whether Maestro is enabled.
 */
data class Maestro private constructor(val enabled: Boolean) {

    companion object {
        private const val KLASS_KEY = "maestro"
        private const val ENABLED_KEY = "enabled"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Maestro {
            val basePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            // The flag is looked up at the returned prefix plus ".enabled".
            val enabled = configuration.getBoolean("$basePrefix.$ENABLED_KEY")
            return Maestro(enabled)
        }
    }

}
