/*
 * Builds the AES decryption cipher for legacy streams, taking the IV from the key or from the
 * start of the stream.
 */
package com.valdavio.crypt.legacy

import com.valdavio.crypt.CipherAllocator
import com.valdavio.crypt.EncryptionEnvelope
import com.valdavio.keystore.legacy.LegacySecretKeyAPI
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class LegacyDecryptionEnvelope constructor(
    private val secretKey: LegacySecretKeyAPI,
    private val inputStream: InputStream
) : EncryptionEnvelope {

    override fun buildCipher(cipherAllocatorString: String): Cipher {
        val ivSpec = if (secretKey.useInternalIV) {
            IvParameterSpec(secretKey.iv)
        } else {
            // The copy only sizes the buffer. For a 16-byte IV, the first 16 bytes of the stream
            // overwrite it and are consumed before the ciphertext.
            val ivBytes = secretKey.iv.copyOf()
            inputStream.readNBytes(ivBytes, 0, ivBytes.size)
            IvParameterSpec(ivBytes)
        }

        val secretKeySpec = SecretKeySpec(secretKey.plainTextKey, "AES")


        val cipher = CipherAllocator.create(cipherAllocatorString)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec)

        return cipher
    }

    /**
     * Returns the same bytes the encryption side writes, so both sides agree on the prefix.
     */
    override fun envelope(): ByteArray {
        return if (secretKey.useInternalIV) byteArrayOf() else secretKey.iv.copyOf()
    }
}
