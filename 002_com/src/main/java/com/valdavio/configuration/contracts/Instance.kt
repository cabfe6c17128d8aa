/*
 * Builds an Instance from a hierarchical configuration. create derives a child prefix from the
 * caller's prefix and the instance section key, then reads every setting beneath it. It turns the
 * marketplace text into a Marketplace value, so an absent or empty entry becomes null. The private
 * constructor leaves create as the only way to build one.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import java.util.Locale
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Instance private constructor(
    val root: Boolean,
    val daemonize: Boolean,
    val selfSignup: Boolean,
    val isRake: Boolean,
    val marketplace: Marketplace?,
    val user: String?,
    val dependencyJARDir: String,
    val lookerDB: String?
) {

    companion object {

        /**
         * Name of this section under the caller's prefix; the other constants are leaf keys read
         * beneath it.
         */
        private const val KLASS_KEY = "instance"
        private const val ROOT_KEY = "root"
        private const val DAEMONIZE_KEY = "daemonize"
        private const val SELF_SIGNUP_KEY = "self_signup"
        private const val IS_RAKE_KEY = "is_rake"
        private const val MARKETPLACE_KEY = "marketplace"
        private const val USER_KEY = "user"
        private const val DEPENDENCY_JAR_DIR_KEY = "dependency_jar_dir"
        private const val LOOKER_DB_KEY = "looker_db"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): Instance {
            // Every later key is appended to this prefix; for a child prefix P, the root flag is
            // read from "P.root".
            val childPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            // An empty marketplace value parses to null; a non-empty one must name a Marketplace constant
            val marketplaceStr = configuration.getString("$childPrefix.$MARKETPLACE_KEY", "")
            // The value is uppercased (Locale.ROOT) before Marketplace.valueOf, so "abc"
            // in the configuration looks up the constant ABC.
            val marketplace = marketplaceStr
                .takeUnless(String::isNullOrEmpty)
                ?.let { provided -> Marketplace.valueOf(provided.uppercase(Locale.ROOT)) }
                .also {
                    if (!marketplaceStr.isNullOrEmpty() && it == null
                    )
                        throw IllegalStateException(
                            "$marketplaceStr is not a valid marketplace option."
                        )
                }

            // The four flags use getBoolean without a default, which in Apache Commons
            // Configuration throws when the key is absent. user and lookerDB are nullable because
            // getString without a default returns null for a missing key.
            return Instance(
                root = configuration.getBoolean("$childPrefix.$ROOT_KEY"),
                daemonize = configuration.getBoolean("$childPrefix.$DAEMONIZE_KEY"),
                selfSignup = configuration.getBoolean("$childPrefix.$SELF_SIGNUP_KEY"),
                isRake = configuration.getBoolean("$childPrefix.$IS_RAKE_KEY"),
                marketplace = marketplace,
                user = configuration.getString("$childPrefix.$USER_KEY"),
                dependencyJARDir = configuration.getString("$childPrefix.$DEPENDENCY_JAR_DIR_KEY"),
                lookerDB = configuration.getString("$childPrefix.$LOOKER_DB_KEY")
            )
        }
    }
}
