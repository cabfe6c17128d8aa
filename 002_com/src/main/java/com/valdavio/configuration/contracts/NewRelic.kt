/*
 * Builds a New Relic setting holding a license key string read under a validated child prefix; the
 * private constructor leaves create as the only way to get an instance.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Configuration for New Relic.
 *
 * @property licenseKey The license key.
 */
data class NewRelic private constructor(val licenseKey: String) {

    companion object {
        private const val KLASS_KEY = "new_relic"
        private const val LICENSE_KEY_KEY = "license_key"

        /**
         * Monitoring calls this with its own validated prefix, which nests new_relic under
         * monitoring.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): NewRelic {
            val basePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            val licenseKey = configuration.getString("$basePrefix.$LICENSE_KEY_KEY")
            return NewRelic(licenseKey)
        }
    }

}
