/*
 * Implements CryptAPI with AES/GCM and a 128-bit tag, leaving keys to a KeyStoreAPI and parameter
 * framing to GCMEncryptionEnvelopeFactory. Decryption passes the raw input stream to the factory
 * before wrapping it, so header bytes the factory reads never reach the cipher.
 */
package com.valdavio.crypt.gcm

import com.valdavio.crypt.CryptAPI
import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.crypt.SecureInputStream
import com.valdavio.keystore.KeyStoreAPI

import java.io.InputStream
import java.io.OutputStream

import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

class GCMCrypt(
    private val algorithmID: EncryptionAlgorithmID,
    private val _keyStore: KeyStoreAPI
) : CryptAPI {
    companion object {
        private const val cipherAllocatorString = "AES/GCM/NoPadding"
        /**
         * Given in bits, as GCMParameterSpec expects, so the tag is 16 bytes.
         */
        private const val AUTHENTICATION_TAG_BITS = 128
    }

    override val name: String
        get() = algorithmID.algorithmName

    override fun decryptInputStream(
        context: ByteArray,
        inputStream: InputStream
    ): SecureInputStream {
        val decryptionEnvelope = GCMEncryptionEnvelopeFactory.createDecryptionEnvelope(
            context,
            inputStream,
            AUTHENTICATION_TAG_BITS,
            _keyStore
        )
        // Wrapping makes any failure from the cipher stream surface as the same generic exception.
        return SecureInputStream(
            CipherInputStream(
                inputStream,
                decryptionEnvelope.buildCipher(cipherAllocatorString)
            )
        )
    }

    override fun encryptOutputStream(context: ByteArray, outputStream: OutputStream): OutputStream {
        // use closes the secret key when this block returns, before the caller writes any
        // plaintext.
        return _keyStore.createSecretKey().use { secretKey ->
            //Encryption Envelopes are a versioned data structure definition for encryption parameters
            //It stores the metadata needed for decryption such as algorithm, IV, Tag length, and encrypted key
            val gcmEnvelope =
                GCMEncryptionEnvelopeFactory.createEncryptionEnvelope(
                    context,
                    algorithmID,
                    secretKey,
                    AUTHENTICATION_TAG_BITS
                )
            // The envelope goes out before the CipherOutputStream exists, so it stays unencrypted
            // ahead of the ciphertext.
            outputStream.write(gcmEnvelope.envelope())
            CipherOutputStream(outputStream, gcmEnvelope.buildCipher(cipherAllocatorString))
        }
    }
}
