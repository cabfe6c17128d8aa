/*
 * Keeps data keys encrypted under one customer master key held in memory. createSecretKey draws
 * random key bytes and passes them to encryptSecretKey. encryptSecretKey wraps them with the
 * master key and seals the result in a signed envelope. getSecretKey reverses this by opening and
 * verifying that envelope. The encrypted form handed out is always the full envelope, so
 * getSecretKey accepts only bytes that encryptSecretKey produced.
 */
package com.valdavio.keystore.localkek

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.keystore.KeyStoreAPI
import com.valdavio.keystore.KeyWrapper
import com.valdavio.keystore.SecretKey
import com.valdavio.keystore.SecretKeyAPI
import java.security.InvalidKeyException
import java.security.SecureRandom

private const val KEYSTORE_NAME = "LOCAL_KEYSTORE"

class KeyStore constructor(
    private val algorithmID: EncryptionAlgorithmID,
    private val customerMasterKey: ByteArray
) : KeyStoreAPI {

    private val keyWrapper = KeyWrapper()

    override val name: String
        get() = KEYSTORE_NAME

    init {
        // Rejects a master key whose length differs from the algorithm's key size, so every later
        // wrap and unwrap gets a key of the right size.
        if (customerMasterKey.size != algorithmID.keyBytes) {
            throw InvalidKeyException(
                "Size of the Master Key is invalid it must be ${algorithmID.keyBytes} bytes however is ${customerMasterKey.size}"
            )
        }
    }

    override fun createSecretKey(): SecretKeyAPI {
        // New data keys have the algorithm's key length, which createEnvelope checks again.
        val random = ByteArray(algorithmID.keyBytes)
        SECURE_RANDOM.nextBytes(random)
        return encryptSecretKey(plainKey = random)
    }

    override fun getSecretKey(encryptedKey: ByteArray): SecretKeyAPI {
        val keyEncryptionKeyEnvelope = KeyEncryptionKeyEnvelope()

        val keyEncryptionKeyEnvelopeContent = keyEncryptionKeyEnvelope.openEnvelope(
            encryptedDataKey = encryptedKey,
            encryptionAlgorithmID = algorithmID,
            masterKey = customerMasterKey
        )

        // The copies keep the returned key from sharing arrays with the caller's input or with the
        // envelope content.
        val copiedKey = encryptedKey.copyOf()
        val copiedInfo = keyEncryptionKeyEnvelopeContent.envelopeInfoBytes.copyOf()
        return SecretKey(
            encryptedKey = copiedKey,
            plainTextKey = copiedInfo
        )
    }

    override fun encryptSecretKey(plainKey: ByteArray): SecretKeyAPI {
        val keyEncryptionKeyEnvelope = KeyEncryptionKeyEnvelope()
        val encryptedKey = keyWrapper.wrapDataKey(
            plainTextKey = plainKey,
            keyToWrapWith = customerMasterKey
        )

        val encryptedKeyEnvelope = keyEncryptionKeyEnvelope.createEnvelope(
            plainTextKey = plainKey,
            wrappedData = encryptedKey,
            encryptionAlgorithmID = algorithmID
        )

        // encryptedKey holds the whole signed envelope, not just the wrapped bytes.
        return SecretKey(
            encryptedKey = encryptedKeyEnvelope,
            plainTextKey = plainKey.copyOf()
        )
    }

    companion object {
        /**
         * One SecureRandom, shared by all instances, generates every new data key.
         */
        private val SECURE_RANDOM = SecureRandom()
    }
}
