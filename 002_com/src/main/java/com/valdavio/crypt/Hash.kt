/*
 * SHA-256 hashing, with verification that compares digests through MessageDigest.isEqual.
 */
package com.valdavio.crypt

import java.security.MessageDigest

class Hash : HashAPI {
    override fun generate(input: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(input)
    }

    override fun verify(input: ByteArray, knownHash: ByteArray): Boolean {
        val inputHash = generate(input)
        if (MessageDigest.isEqual(inputHash, knownHash)) {
            return true
        }
        // A mismatch throws instead of returning false, so callers get either true or an
        // exception.
        throw SecurityException("Input does not match known hash")
    }
}
