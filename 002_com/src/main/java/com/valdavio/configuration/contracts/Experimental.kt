package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * A data class representing experimental features enabled in the server.  This
 * is an experimental config section
 *
 * @property features the experimental features setting
 * @property routes the experimental routes setting
 */
data class Experimental private constructor(
    val features: String,
    val routes: String,
) {

    companion object {

        private const val KLASS_KEY = "experimental"
        private const val FEATURES_KEY = "features"
        private const val ROUTES_KEY = "routes"

        /**
         * The factory method to create an experimental configuration. It returns a filled in data class.
         * @param configuration the configuration holding the "experimental" contract
         * @param prefix the (optional) prefix to the experimental section
         * @return the filled out "experimental" configuration
         */
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ) : Experimental {

            // The returned prefix is used without a null or empty check, so this section is always
            // built and create never returns null.
            val experimentalPrefix =
                Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            val features =
                configuration.getString("$experimentalPrefix.$FEATURES_KEY")
            val routes =
                configuration.getString("$experimentalPrefix.$ROUTES_KEY")

            // Both arguments are String and passed by position, so swapping them would still
            // compile.
            return Experimental(features, routes)
        }

    }

}
