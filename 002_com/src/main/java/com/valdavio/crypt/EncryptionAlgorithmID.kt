package com.valdavio.crypt

import java.security.GeneralSecurityException

/**
 * All supported crypto algorithms with the length of their underlying key in bytes. The ordinal identifies the
 * algorithm in [Companion.fromInt], so new algorithms must be added to the end of the list and algorithms must not be
 * reordered or removed.
 */
enum class EncryptionAlgorithmID(
    val keyBytes: Int,
    val algorithmName: String,
    val specName: String,
    val wrappedKeyBytes: Int,
) {
    /**
     * The ordinal is stored identifier 0. Here wrappedKeyBytes is keyBytes plus 8 (16 + 8 = 24).
     */
    AES_GCM_128(16, "AES-GCM-128", "AES_128", 24),
    /**
     * The ordinal is 1; 32 + 8 = 40.
     */
    AES_GCM_256(32, "AES-GCM-256", "AES_256", 40);

    companion object {
        /**
         * Any value other than 0 or 1 throws GeneralSecurityException.
         */
        fun fromInt(value: Int) = values().firstOrNull {
            it.ordinal == value
        } ?: throw GeneralSecurityException("Unknown cipher exception")
    }
}
