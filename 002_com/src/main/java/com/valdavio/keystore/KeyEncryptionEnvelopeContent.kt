/*
 * Holds the two parts read from a data key envelope, with equality and hashing based on array
 * content rather than array identity.
 */
package com.valdavio.keystore

import java.util.Arrays

data class KeyEncryptionEnvelopeContent constructor(
        val envelopeEncryptedKey: ByteArray,
        val envelopeInfoBytes: ByteArray) {

    private val hashCode: Int

    init {
        // The hash is computed once, over the name bytes followed by the key bytes, so two
        // instances that are equal by content also share a hash.
        this.hashCode = (envelopeInfoBytes + envelopeEncryptedKey).contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is KeyEncryptionEnvelopeContent) {
            return envelopeEncryptedKey.contentEquals(other.envelopeEncryptedKey) &&
                    envelopeInfoBytes.contentEquals(other.envelopeInfoBytes)
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return hashCode
    }

    override fun toString(): String {
        return "KeyEncryptionEnvelopeContent(envelopeEncryptedKey=" + Arrays.toString(envelopeEncryptedKey) + ", envelopeInfoBytes=" + Arrays.toString(envelopeInfoBytes) + ")"
    }
}
