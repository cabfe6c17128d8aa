/*
 * Builds staging settings from a hierarchical configuration, reading an enabled flag and an
 * override email under the child prefix resolved for the staging key; the private constructor
 * leaves create as the only entry point.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Staging private constructor(
        val enabled: Boolean,
        val overrideEmail: String
) {
    companion object {
        private const val KLASS_KEY = "staging"
        // Generic keys
        private const val ENABLED_KEY = "enabled"

        // Staging specific keys
        private const val OVERRIDE_EMAIL_KEY = "override_email"

        /**
         * If refinedPrefix were app.staging, the flag would come from app.staging.enabled.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Staging =
                Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY).let { refinedPrefix ->
                    Staging(
                            configuration.getBoolean("$refinedPrefix.$ENABLED_KEY"),
                            configuration.getString("$refinedPrefix.$OVERRIDE_EMAIL_KEY")
                    )
                }
    }
}
