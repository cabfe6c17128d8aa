package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * A data class representing config for Encryption related pieces of the server.
 *
 * @property forceGCMEncryption Boolean indicating whether GCM encryption is enabled
 * @property cipherKeyFile File for storing cipher keys
 * @property newCipherKeyFile New cipher key file
 * @property forceCipherKey boolean flag controlling whether to force cipher key
 * @property looseCipherKeyFile boolean flag for loose encryption
 */
data class Encryption private constructor(
    val forceGCMEncryption: Boolean,
    val cipherKeyFile: String,
    val newCipherKeyFile: String,
    val forceCipherKey: Boolean,
    val looseCipherKeyFile: Boolean
) {

    companion object {

        private const val KLASS_KEY = "encryption"
        private const val FORCE_GCM_ENCRYPTION_KEY = "force_gcm_encryption"
        private const val CIPHER_KEY_FILE_KEY = "cipher_key_file"
        private const val NEW_CIPHER_KEY_FILE_KEY = "new_cipher_key_file"
        private const val FORCE_CIPHER_KEY = "force_cipher_key"
        private const val LOOSE_CIPHER_KEY_FILE_KEY = "loose_cipher_key_file"

        /**
         * The factory method to create an encryption configuration. It returns a filled in data class.
         * @param configuration the configuration holding the "encryption" contract
         * @param prefix the (optional) prefix to the encryption section
         * @return the filled out "encryption" configuration
         */
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ) : Encryption {

            // No isEnabledRequired flag and no null check on the result: this section is always
            // built from the returned prefix, so create never returns null.
            val encryptionPrefix =
                Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            // getBoolean without a default throws when its key is absent, so all three flags must
            // be present in the section.
            val forceGCMEncryption =
                configuration.getBoolean("$encryptionPrefix.$FORCE_GCM_ENCRYPTION_KEY")
            val cipherKeyFile =
                configuration.getString("$encryptionPrefix.$CIPHER_KEY_FILE_KEY")
            val newCipherKeyFile =
                configuration.getString("$encryptionPrefix.$NEW_CIPHER_KEY_FILE_KEY")
            val forceCipherKey =
                configuration.getBoolean("$encryptionPrefix.$FORCE_CIPHER_KEY")
            val looseCipherKeyFile =
                configuration.getBoolean("$encryptionPrefix.$LOOSE_CIPHER_KEY_FILE_KEY")

            // Arguments are positional and three of them are Boolean; reordering them still
            // compiles but assigns the wrong flag.
            return Encryption(
                forceGCMEncryption,
                cipherKeyFile,
                newCipherKeyFile,
                forceCipherKey,
                looseCipherKeyFile
            )
        }

    }

}
