/*
 * Creates and recovers data keys through a keyset handle. createDataKey fills a random key of the
 * algorithm's length, wraps it with the active key-encryption key and puts it in an envelope
 * tagged with that key's name. getDataKey opens such an envelope, looks up the key-encryption key
 * by the stored name and unwraps the data key. Reading a key back depends on the wrapped output
 * having exactly algorithmID.wrappedKeyBytes bytes.
 */
package com.valdavio.keystore

import com.valdavio.crypt.EncryptionAlgorithmID
import java.security.InvalidKeyException
import java.security.SecureRandom

internal class DataKeyGenerator
constructor(private val algorithmID: EncryptionAlgorithmID, private val keysetHandle: KeysetHandle) {

    fun createDataKey(): SecretKeyAPI {
        val plainTextDataKey = ByteArray(algorithmID.keyBytes)
        generateRandom(plainTextDataKey)

        val keyWrapper = KeyWrapper()

        val kekActiveName = keysetHandle.getActiveKekName()
        val kek = keysetHandle.getKek(kekActiveName)
        val encryptedDataKey = keyWrapper.wrapDataKey(plainTextDataKey, kek)
        val encryptedDataKeyEnvelope = DataKeyEnvelope().createEnvelope(encryptedDataKey, kekActiveName)

        return SecretKey(encryptedDataKeyEnvelope, plainTextDataKey)
    }

    fun getDataKey(encryptedDataKey: ByteArray): SecretKeyAPI {
        if (encryptedDataKey.isEmpty()) {
            throw InvalidKeyException("Invalid key size")
        }

        val keyWrapper = KeyWrapper()

        val dataKeyEnvelopeContents2 = DataKeyEnvelope().openEnvelope(encryptedDataKey, algorithmID)
        val kek = keysetHandle.getKek(dataKeyEnvelopeContents2.envelopeInfoBytes)
        val plainDataKey = keyWrapper.unWrapDataKey(dataKeyEnvelopeContents2.envelopeEncryptedKey, kek)

        // The returned key holds a copy of the caller's envelope, not the caller's array itself.
        val ekCopy = encryptedDataKey.copyOf()
        return SecretKey(ekCopy, plainDataKey)
    }

    private fun generateRandom(random: ByteArray) {
        SECURE_RANDOM.nextBytes(random)
    }

    companion object {
        private val SECURE_RANDOM = SecureRandom()
    }

}
