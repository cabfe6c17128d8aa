/*
 * Wraps AWS KMS to create, unwrap and wrap data keys under one master key alias and one encryption
 * context. The constructor checks the alias and context, then stores a one-entry context map that
 * each later request sends. createSecretKey gets a new data key, getSecretKey decrypts a stored
 * one and encryptSecretKey wraps a caller's key. Each call builds a default KMS client.
 */
package com.valdavio.keystore.awskms

import com.amazonaws.services.kms.AWSKMSClientBuilder
import com.amazonaws.services.kms.model.DecryptRequest
import com.amazonaws.services.kms.model.EncryptRequest
import com.amazonaws.services.kms.model.GenerateDataKeyRequest
import com.amazonaws.services.kms.model.InvalidKeyUsageException
import com.amazonaws.services.kms.model.KMSInternalException
import com.amazonaws.services.kms.model.KMSInvalidStateException
import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.keystore.KeyStoreAPI
import com.valdavio.keystore.SecretKey
import com.valdavio.keystore.SecretKeyAPI
import java.nio.ByteBuffer

class AWSKeyStore(
    private val algorithmID: EncryptionAlgorithmID,
    private val customerMasterKeyId: String,
    encryptionContextValue: String,
) : KeyStoreAPI {
    /**
     * Replaced in init by a one-entry map keyed by encryptionContextKey, so encrypt and decrypt
     * requests send the same context, which KMS needs in order to decrypt.
     */
    private var encryptionContext: Map<String, String> = mapOf()

    init {
        // The id must start with MASTER_KEY_ID_PREFIX and have at least one more character:
        // "alias/" (6 chars) is rejected and "alias/x" passes.
        if (customerMasterKeyId.length <= MASTER_KEY_ID_PREFIX.length ||
            !customerMasterKeyId.startsWith(MASTER_KEY_ID_PREFIX)
        ) {
            throw IllegalArgumentException("Invalid AWS CMK Alias \"$customerMasterKeyId\"")
        }
        // The value must be one or more letters, digits, underscores or hyphens. Since these are
        // all ASCII, the MAX_EC_BYTES limit means at most 1024 characters. An empty string fails
        // the regex.
        if (encryptionContextValue.toByteArray(Charsets.UTF_8).size > MAX_EC_BYTES ||
            !encryptionContextValue.matches("[a-zA-Z0-9_-]+".toRegex())
        ) {
            throw IllegalArgumentException("Invalid Encryption Context \"$encryptionContextValue\"")
        }
        this.encryptionContext = mapOf(
            encryptionContextKey to encryptionContextValue
        )
    }

    override val name: String get() = KEYSTORE_NAME

    override fun createSecretKey(): SecretKeyAPI {
        val dataKeyRequest = GenerateDataKeyRequest()
        dataKeyRequest.keyId = customerMasterKeyId
        // The key spec comes from algorithmID, which is the only thing that differs between
        // KeyStore128 and KeyStore256.
        dataKeyRequest.setKeySpec(algorithmID.specName)
        if (encryptionContext.isNotEmpty()) {
            dataKeyRequest.encryptionContext = encryptionContext
        }
        try {
            val kmsClient = AWSKMSClientBuilder.defaultClient()
            val dataKeyResult = kmsClient.generateDataKey(dataKeyRequest)
            // KMS returns the new key both in plain form and as a ciphertext blob to store.
            // SecretKey takes the encrypted form first.
            val plainTextKey = dataKeyResult.getPlaintext().array()
            val encryptedKey = dataKeyResult.getCiphertextBlob().array()
            return SecretKey(encryptedKey, plainTextKey)
        } catch (e: KMSInternalException) {
            // Each KMS failure is thrown again as the same exception type with a fixed message, so
            // callers can still catch it by type.
            throw KMSInternalException("The KMS service rejected this request, it should NOT be retried as it is likely to fail again")
        } catch (e: KMSInvalidStateException) {
            throw KMSInvalidStateException("The KMS service rejected this request for this resource, it maybe retried with a sensible exponential backoff")
        } catch (e: InvalidKeyUsageException) {
            throw InvalidKeyUsageException("Encryption Algorithm specified is not supported needs a different version of encryption envelope")
        }
    }

    override fun getSecretKey(encryptedKey: ByteArray): SecretKeyAPI {
        // The caller's bytes are copied, so later changes to their array do not affect the request
        // or the returned SecretKey.
        val encryptedKeyCopy = encryptedKey.copyOf()
        val bb = ByteBuffer.wrap(encryptedKeyCopy)
        try {
            val kmsClient = AWSKMSClientBuilder.defaultClient()
            // No key id is set, because KMS finds the key from the ciphertext blob. The context
            // must match the one used when the blob was made.
            val req = DecryptRequest().withCiphertextBlob(bb)
            if (encryptionContext.isNotEmpty()) {
                req.encryptionContext = encryptionContext
            }
            val result = kmsClient.decrypt(req)
            val plainTextKey = result.getPlaintext().array()

            return SecretKey(encryptedKeyCopy, plainTextKey)
        } catch (e: KMSInternalException) {
            throw KMSInternalException("The KMS service rejected this request, it should NOT be retried as it is likely to fail again")
        } catch (e: KMSInvalidStateException) {
            throw KMSInvalidStateException("The KMS service rejected this request for this resource, it may be retried with a sensible exponential backoff")
        }
    }

    override fun encryptSecretKey(plainKey: ByteArray): SecretKeyAPI {
        // As in getSecretKey, this copy is sent to KMS and is also kept as the plain form in the
        // result.
        val plainKeyCopy = plainKey.copyOf()
        val bb = ByteBuffer.wrap(plainKeyCopy)
        val req = EncryptRequest()
        req.keyId = customerMasterKeyId
        req.plaintext = bb
        if (encryptionContext.isNotEmpty())
            req.encryptionContext = encryptionContext
        try {
            val kmsClient = AWSKMSClientBuilder.defaultClient()
            val result = kmsClient.encrypt(req)
            val cipherTextKey = result.getCiphertextBlob().array()
            return SecretKey(cipherTextKey, plainKeyCopy)
        } catch (e: KMSInternalException) {
            throw KMSInternalException("The KMS service rejected this request, it should NOT be retried as it is likely to fail again")
        } catch (e: KMSInvalidStateException) {
            throw KMSInvalidStateException("The KMS service rejected this request for this resource, it may be retried with a sensible exponential backoff")
        }
    }
}
