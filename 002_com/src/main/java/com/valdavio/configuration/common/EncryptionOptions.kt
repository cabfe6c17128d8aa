package com.valdavio.configuration.common

/**
 * Provides mapping options between encryption config section and the command line.
 */
object EncryptionOptions {
    /**
     * Option names are the keys without the encryption prefix. The current and new cipher key
     * files are separate options.
     */
    val configurationMap = mapOf(
        "encryption.force_gcm_encryption" to "force_gcm_encryption",
        "encryption.cipher_key_file" to "cipher_key_file",
        "encryption.new_cipher_key_file" to "new_cipher_key_file",
        "encryption.force_cipher_key" to "force_cipher_key",
        "encryption.loose_cipher_key_file" to "loose_cipher_key_file"
    )
}
