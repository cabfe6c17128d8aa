/*
 * Builds the AES encryption cipher from the key's own IV and produces the matching stream prefix.
 */
package com.valdavio.crypt.legacy

import com.valdavio.crypt.CipherAllocator
import com.valdavio.crypt.EncryptionEnvelope
import com.valdavio.keystore.legacy.LegacySecretKeyAPI
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class LegacyEncryptionEnvelope(private val secretKey: LegacySecretKeyAPI) :
    EncryptionEnvelope {
    override fun buildCipher(cipherAllocatorString: String): Cipher {
        // The IV always comes from the key. With an external IV, that same IV is what `envelope`
        // hands out for writing.
        val ivSpec = IvParameterSpec(secretKey.iv)
        val secretKeySpec = SecretKeySpec(secretKey.plainTextKey, "AES")


        val cipher = CipherAllocator.create(cipherAllocatorString)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec)

        return cipher
    }

    override fun envelope(): ByteArray {
        // When the IV is stored with the key, nothing is prefixed. Otherwise a copy of the IV is
        // returned, so callers can't alter the key's array.
        return if (secretKey.useInternalIV) byteArrayOf() else secretKey.iv.copyOf()
    }
}
