/*
 * Wraps streams in AES-CBC with PKCS5 padding for a named key collection. Encryption creates a
 * fresh key, writes that key's envelope bytes to the raw stream, then returns a cipher stream over
 * it. Decryption fetches the collection's key and lets the decryption envelope take its IV bytes
 * off the front of the input before the cipher stream wraps it. Both paths reject invalid
 * collection names first. Both close the key when its `use` block exits, after the cipher has been
 * initialised.
 */
package com.valdavio.crypt.legacy

import com.valdavio.crypt.LegacyCryptAPI
import com.valdavio.crypt.SecureInputStream
import com.valdavio.keystore.LegacyKeyStoreAPI
import com.valdavio.keystore.legacy.LegacySecretKeyAPI
import java.io.IOException
import java.io.InputStream
import java.io.InvalidObjectException
import java.io.OutputStream
import java.security.GeneralSecurityException
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * LegacyCrypt is a cipher used to handle the legacy AES-CBC format
 */
internal class LegacyCrypt(private val _keyStore: LegacyKeyStoreAPI) : LegacyCryptAPI {
    companion object {
        private const val cipherAllocatorString = "AES/CBC/PKCS5Padding"
    }

    override val name: String
        get() = "AES-128-CBC Legacy"


    @Throws(GeneralSecurityException::class, IOException::class)
    override fun decryptInputStream(
        collectionName: String,
        inputStream: InputStream
    ): SecureInputStream {
        require(_keyStore.isValidCollectionName(collectionName)) {
            "$collectionName is not a valid collection name"
        }

        // The cast check is needed because the envelopes read `useInternalIV`, `iv` and
        // `plainTextKey`, which only `LegacySecretKeyAPI` exposes.
        _keyStore.getSecretKey(collectionName, byteArrayOf()).use {
            if (it !is LegacySecretKeyAPI) {
                throw InvalidObjectException("Expected secretKey to implement LegacySecretKeyAPI")
            }
            val envelope = LegacyDecryptionEnvelope(it, inputStream)
            // `buildCipher` must run before wrapping, because it may consume the IV prefix from
            // `inputStream`. The cipher then sees only ciphertext.
            return SecureInputStream(
                CipherInputStream(
                    inputStream,
                    envelope.buildCipher(cipherAllocatorString)
                )
            )
        }
    }


    @Throws(GeneralSecurityException::class, IOException::class)
    override fun encryptOutputStream(
        collectionName: String,
        outputStream: OutputStream
    ): OutputStream {
        require(_keyStore.isValidCollectionName(collectionName)) {
            "$collectionName is not a valid collection name"
        }

        _keyStore.createSecretKey(collectionName).use {
            if (it !is LegacySecretKeyAPI) {
                throw InvalidObjectException("Expected secretKey to implement LegacySecretKeyAPI")
            }
            val envelope = LegacyEncryptionEnvelope(it)
            // The envelope is written in plain text ahead of all ciphertext. It is empty when the
            // key keeps its own IV, so the stream layout matches what decryption reads back.
            outputStream.write(envelope.envelope())
            // Callers must close this stream so the final padded block is written.
            return CipherOutputStream(outputStream, envelope.buildCipher(cipherAllocatorString))
        }
    }
}
