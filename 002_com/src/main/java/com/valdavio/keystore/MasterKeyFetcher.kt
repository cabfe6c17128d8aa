/*
 * Parses a master key from text. Blank lines and lines starting with # are dropped, and exactly
 * one remaining line must be a 32-character hex string. Null input yields an empty array.
 */
package com.valdavio.keystore

import java.security.InvalidKeyException

object MasterKeyFetcher {

    private const val MASTER_KEY_LENGTH = 32

    fun getMasterKey(mkData: String?): ByteArray {
        if (mkData == null) return byteArrayOf()

        return extractKeyFromString(mkData.toString(), MASTER_KEY_LENGTH)
    }

    private fun extractKeyFromString(extractMasterKeyFrom: String, keySize: Int): ByteArray {
        // Lines are trimmed before the # check, so "  # note\n  <32 hex chars>  \n" leaves exactly
        // one key.
        val keys = extractMasterKeyFrom.split("\n").map { it.trim() }.filter { it.startsWith("#").not() && it.isNotEmpty() }
        if (keys.isEmpty()) {
            throw InvalidKeyException("Input String does not contain any valid keys")
        } else if (keys.size != 1) {
            throw InvalidKeyException("Multiple keys found in Input String")
        } else {
            val key = keys.first()
            if (key.length != keySize) {
                throw InvalidKeyException("Input String \"${key}\" does not contain a $keySize char value")
            } else if (Regex("^[0-9A-Fa-f]+$").matches(key)) {
                // Returns the bytes of the hex characters themselves, not their decoded value, so
                // 32 characters give 32 bytes.
                return key.toByteArray()
            } else {
                throw InvalidKeyException("Input String \"${key}\" does not contain a valid $keySize char hex value")
            }
        }
    }
}
