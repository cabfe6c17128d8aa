/*
 * Packs a wrapped data key and the name of its key-encryption key into one byte array, and splits
 * such an array again. createEnvelope writes a version byte, then the wrapped key, then the name.
 * openEnvelope checks the length and the version, then reads the same fields back. It takes the
 * wrapped key's length from the algorithm and treats the remaining bytes as the name.
 */
package com.valdavio.keystore

import com.valdavio.crypt.EncryptionAlgorithmID
import java.nio.ByteBuffer
import java.security.InvalidKeyException

private const val VERSION = 1

private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES = 1
private const val MAX_KEK_NAME = 255

// Envelope layout: version byte, wrapped data key, KEK name bytes
internal class DataKeyEnvelope {

    fun openEnvelope(encryptedDataKey: ByteArray, algorithmID: EncryptionAlgorithmID): KeyEncryptionEnvelopeContent {
        // With wrappedKeyBytes of 40, accepted sizes run from 41 bytes (empty name) to 296 bytes.
        if (encryptedDataKey.isEmpty() ||
                encryptedDataKey.size > algorithmID.wrappedKeyBytes + MAX_KEK_NAME + ENVELOPE_HEADER_FIELD_SIZE_BYTES ||
                encryptedDataKey.size < algorithmID.wrappedKeyBytes + ENVELOPE_HEADER_FIELD_SIZE_BYTES) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val buff = ByteBuffer.wrap(encryptedDataKey)

        val version = buff.get().toInt()
        if (version != VERSION) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val encryptedKey = ByteArray(algorithmID.wrappedKeyBytes)
        buff.get(encryptedKey)

        // The name has no length field; it is whatever bytes follow the wrapped key.
        val kekNameSize = encryptedDataKey.size - algorithmID.wrappedKeyBytes - ENVELOPE_HEADER_FIELD_SIZE_BYTES

        if (kekNameSize > MAX_KEK_NAME) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val kekNameBytes = ByteArray(kekNameSize)
        buff.get(kekNameBytes)

        return KeyEncryptionEnvelopeContent(encryptedKey.copyOf(), kekNameBytes.copyOf())
    }

    fun createEnvelope(wrappedData: ByteArray, kekNameBytes: ByteArray): ByteArray {
        if (kekNameBytes.size > MAX_KEK_NAME) {
            throw InvalidKeyException("Invalid Kek Name Size, must be less than 255")
        }

        // The capacity is exactly one version byte plus both parts, so array() returns the whole
        // envelope with no spare bytes.
        val buff = ByteBuffer.allocate(wrappedData.size + kekNameBytes.size + ENVELOPE_HEADER_FIELD_SIZE_BYTES)
        buff.put(VERSION.toByte())
        buff.put(wrappedData)
        buff.put(kekNameBytes)

        return buff.array()
    }
}
