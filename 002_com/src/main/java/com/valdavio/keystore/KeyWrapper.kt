/*
 * Wraps and unwraps AES data keys under an AES key-encryption key with the AESWrap cipher from
 * CipherAllocator. Both methods build SecretKeySpec objects straight from caller-supplied raw
 * bytes, and each call allocates and initializes a fresh cipher.
 */
package com.valdavio.keystore

import com.valdavio.crypt.CipherAllocator
import java.security.InvalidKeyException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class KeyWrapper
{
    companion object
    {
        private const val wrapCipherAllocatorString = "AESWrap"
    }

    fun wrapDataKey(plainTextKey: ByteArray, keyToWrapWith: ByteArray): ByteArray
    {
        // Empty keys are rejected here, before SecretKeySpec would throw IllegalArgumentException
        // on an empty array.
        if (plainTextKey.isEmpty() || keyToWrapWith.isEmpty()) throw InvalidKeyException("Invalid key size")

        val aesKeyEncryptionKey = SecretKeySpec(keyToWrapWith, "AES")
        val aesDataKey = SecretKeySpec(plainTextKey, "AES")

        val aesWrapper = CipherAllocator.create(wrapCipherAllocatorString)
        aesWrapper.init(Cipher.WRAP_MODE, aesKeyEncryptionKey)

        return aesWrapper.wrap(aesDataKey)
    }

    fun unWrapDataKey(encryptedKey: ByteArray, wrappingKey: ByteArray): ByteArray
    {
        if (encryptedKey.isEmpty()) throw InvalidKeyException("Invalid key size")

        val aesKeyEncryptionKey = SecretKeySpec(wrappingKey, "AES")

        val aesUnWrapper = CipherAllocator.create(wrapCipherAllocatorString)
        aesUnWrapper.init(Cipher.UNWRAP_MODE, aesKeyEncryptionKey)


        try
        {
            // A wrong wrapping key or corrupted input surfaces as InvalidKeyException, rethrown
            // with a fixed message that drops the original cause.
            val aesDataDecryptionKey = aesUnWrapper.unwrap(encryptedKey, "AES", Cipher.SECRET_KEY)
            return aesDataDecryptionKey.encoded
        }
        catch (e: InvalidKeyException)
        {
            throw InvalidKeyException("Unable to unwrap key, invalid key provided.")
        }
    }
}
