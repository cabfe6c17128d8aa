/*
 * Maps the ssl section of a hierarchical configuration onto an immutable SSL value. The value
 * holds an enabled flag plus strings naming an external provider, a keystore, a keystore password
 * file and a password. create validates the section prefix, then reads each field by joining that
 * prefix with a key constant.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * The constructor is private, so instances are built through create from configuration rather than
 * directly.
 */
data class SSL private constructor(
    val enabled: Boolean,
    val providedExternallyBy: String,
    val keystore: String,
    val keystorePassFile: String,
    val keystorePass: String,
) {
    companion object {
        private const val KLASS_KEY = "ssl"
        private const val ENABLED_KEY = "enabled"
        private const val PROVIDED_EXTERNALLY_BY_KEY = "provided_externally_by"
        private const val KEYSTORE_KEY = "keystore"
        private const val KEYSTORE_PASS_FILE_KEY = "keystore_pass_file"
        private const val KEYSTORE_PASS_KEY = "keystore_pass"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): SSL {
            val modifiedPrefix = Utils.validatedChildPrefix(
                configuration = configuration,
                parentPrefix = prefix,
                klassPrefix = KLASS_KEY,
            )
            // The enabled key must be present, since getBoolean throws NoSuchElementException for
            // a missing key.
            return SSL(
                enabled = configuration.getBoolean("$modifiedPrefix.$ENABLED_KEY"),
                providedExternallyBy = configuration.getString("$modifiedPrefix.$PROVIDED_EXTERNALLY_BY_KEY"),
                keystore = configuration.getString("$modifiedPrefix.$KEYSTORE_KEY"),
                keystorePassFile = configuration.getString("$modifiedPrefix.$KEYSTORE_PASS_FILE_KEY"),
                keystorePass = configuration.getString("$modifiedPrefix.$KEYSTORE_PASS_KEY"),
            )
        }
    }
}
