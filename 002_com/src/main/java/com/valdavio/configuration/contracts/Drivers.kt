/*
 * Reads the optional "drivers" section of a hierarchical configuration, yielding null instead of a
 * value when no section key comes back.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Drivers private constructor(
    val useCustomJDBCConfig: Boolean,
) {

    companion object {
        private const val KLASS_KEY = "drivers"
        private const val USE_CUSTOM_JDBC_CONFIG_KEY = "use_custom_jdbc_config"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = "",
        ): Drivers? {
            // With isOptional set, a null or empty key counts as an absent section, so create
            // returns null rather than a Drivers and callers must handle that.
            val key = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY, isOptional = true)
            // the section is optional; no prefix means it is absent
            if (key.isNullOrEmpty()) {
                return null
            }

            return Drivers(
                useCustomJDBCConfig = configuration.getBoolean("$key.$USE_CUSTOM_JDBC_CONFIG_KEY"),
            )
        }

    }

}
