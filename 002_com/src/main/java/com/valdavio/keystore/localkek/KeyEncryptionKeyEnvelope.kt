/*
 * Builds and opens a versioned envelope around a wrapped data key. The layout is one version byte,
 * the wrapped key, one byte giving the signature length, then an HMAC-SHA256 signature. The HMAC
 * is keyed with the plaintext data key and covers the version byte followed by the wrapped key. So
 * openEnvelope can only check it after unwrapping with the master key through KeyWrapper. Every
 * format or verification failure throws InvalidKeyException with the same message.
 */
package com.valdavio.keystore.localkek

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.crypt.gcm.MACAlgorithmID
import com.valdavio.keystore.KeyEncryptionEnvelopeContent
import com.valdavio.keystore.KeyWrapper
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Written as the first envelope byte and fed into the HMAC. openEnvelope rejects any other value.
 */
private const val VERSION = 1

/**
 * Counts the version byte and the signature-length byte on either side of the wrapped key.
 */
private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES = 2

class KeyEncryptionKeyEnvelope {

    private val keyWrapper = KeyWrapper()

    fun openEnvelope(
        encryptedDataKey: ByteArray,
        encryptionAlgorithmID: EncryptionAlgorithmID,
        masterKey: ByteArray
    ): KeyEncryptionEnvelopeContent {
        // For a wrapped key of length W and a signature of length S, the input must be exactly 2 +
        // W + S bytes before any field is read.
        if (encryptedDataKey.size != ENVELOPE_HEADER_FIELD_SIZE_BYTES +
            encryptionAlgorithmID.wrappedKeyBytes +
            MACAlgorithmID.SHA256.signatureBytesSize
        ) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val buff = ByteBuffer.wrap(encryptedDataKey)
        val version = buff.get()
        if (version != VERSION.toByte()) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val encryptedKey = ByteArray(encryptionAlgorithmID.wrappedKeyBytes)
        buff.get(encryptedKey)

        // The stored length byte must equal the expected signature size and also match the number
        // of bytes left in the buffer.
        val signatureSize = buff.get()
        if (signatureSize.toInt() != MACAlgorithmID.SHA256.signatureBytesSize ||
            buff.remaining() != MACAlgorithmID.SHA256.signatureBytesSize
        ) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }

        val signature = ByteArray(signatureSize.toInt())
        buff.get(signature)

        // The unwrapped key then becomes the HMAC key, so a wrong master key or altered wrapped
        // bytes produce a signature that does not match.
        val plainKey = keyWrapper.unWrapDataKey(
            encryptedKey = encryptedKey,
            wrappingKey = masterKey
        )
        if (isValid(
                plainTextKey = plainKey,
                encryptedKey = encryptedKey,
                version = version,
                signature = signature
            )
        ) {
            return KeyEncryptionEnvelopeContent(
                envelopeEncryptedKey = encryptedKey,
                envelopeInfoBytes = plainKey
            )
        }

        throw InvalidKeyException("Incorrect format for wrapped Key")
    }

    fun createEnvelope(
        plainTextKey: ByteArray,
        wrappedData: ByteArray,
        encryptionAlgorithmID: EncryptionAlgorithmID
    ): ByteArray {
        if (plainTextKey.size != encryptionAlgorithmID.keyBytes) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }
        // Signs with the plaintext key as the HMAC key, the same key that isValid later recovers
        // by unwrapping.
        val mac = Mac.getInstance(MACAlgorithmID.SHA256.algorithmName)
        val signingKey = SecretKeySpec(plainTextKey, MACAlgorithmID.SHA256.algorithmName)
        mac.init(signingKey)

        if (wrappedData.size != encryptionAlgorithmID.wrappedKeyBytes) {
            throw InvalidKeyException("Incorrect format for wrapped Key")
        }
        // The version byte must be fed before the wrapped data, in the order isValid uses, or
        // verification fails.
        mac.update(VERSION.toByte())
        val signature = mac.doFinal(wrappedData)

        // With VERSION 1 this allocates 1 + W + S + 1 bytes, the same total that openEnvelope
        // requires.
        val buff =
            ByteBuffer.allocate(VERSION + wrappedData.size + signature.size + 1)
        buff.put(VERSION.toByte())
        buff.put(wrappedData)
        buff.put(signature.size.toByte())
        buff.put(signature)
        return buff.array()
    }

    /**
     * recomputes the HMAC over the version and the wrapped key with the unwrapped key
     * and compares it to the stored signature in order to verify the key is correct
     */
    private fun isValid(
        plainTextKey: ByteArray,
        encryptedKey: ByteArray,
        version: Byte,
        signature: ByteArray
    ): Boolean {
        val mac = Mac.getInstance(MACAlgorithmID.SHA256.algorithmName)
        val signingKey = SecretKeySpec(plainTextKey, MACAlgorithmID.SHA256.algorithmName)
        mac.init(signingKey)
        mac.update(version)
        val signatureToMatch = mac.doFinal(encryptedKey)

        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first byte
        // that differs.
        return MessageDigest.isEqual(signatureToMatch, signature)
    }
}
