/*
 * Maps a stored integer to a MAC algorithm, with its JCA name and tag length in bytes.
 */
package com.valdavio.crypt.gcm

import java.security.GeneralSecurityException

enum class MACAlgorithmID(val algorithmName: String, val signatureBytesSize: Int) {
    SHA256("HmacSHA256", 32);

    companion object {
        /**
         * Matches by ordinal, so entry order fixes each code: 0 gives SHA256 and any other value
         * throws.
         */
        fun fromInt(value: Int): MACAlgorithmID =
            values().firstOrNull { it.ordinal == value }
                ?: throw GeneralSecurityException("Unknown cipher exception")
    }
}
