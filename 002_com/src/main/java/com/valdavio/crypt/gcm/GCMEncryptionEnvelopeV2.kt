/*
 * Holds the parameters for one AES-GCM encryption in the version 2 layout. GCMDecryptionEnvelopeV2
 * also builds one of these to regenerate the header. The header matches the version 1 layout byte
 * for byte except for the version number, and the cipher additionally binds context to the
 * ciphertext as AAD.
 */
package com.valdavio.crypt.gcm

import com.valdavio.crypt.CipherAllocator
import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.crypt.EncryptionEnvelope
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class GCMEncryptionEnvelopeV2 constructor(
    private val encryptionAlgorithmID: EncryptionAlgorithmID,
    private val envelopeMacAlgorithmID: MACAlgorithmID,
    private val iv: ByteArray,
    private val plainTextKey: ByteArray,
    private val context: ByteArray,
    private val authenticationTagBits: Int,
    private val encryptedSecretKey: ByteArray
) : EncryptionEnvelope {

    override fun buildCipher(cipherAllocatorString: String): Cipher {
        val gcmParameterSpec = GCMParameterSpec(authenticationTagBits, iv)
        val secretKeySpec = SecretKeySpec(plainTextKey, "AES")
        val cipher = CipherAllocator.create(cipherAllocatorString)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec)
        // The AAD is fed after init and before any data is encrypted; the decrypting side must
        // pass the same context bytes, or the tag check fails.
        cipher.updateAAD(context)
        return cipher
    }

    override fun envelope(): ByteArray {
        val buff = ByteBuffer.allocate(ENVELOPE_HEADER_FIELD_SIZE_BYTES + iv.size + encryptedSecretKey.size)
        // The version byte 2 is part of the signed header, so changing it invalidates the HMAC.
        buff.put(VERSION.toByte())
        buff.put(encryptionAlgorithmID.ordinal.toByte())
        buff.put(iv.size.toByte())
        buff.put(iv)
        buff.putShort(encryptedSecretKey.size.toShort())
        buff.put(encryptedSecretKey)
        buff.put(envelopeMacAlgorithmID.ordinal.toByte())

        val header = buff.array()

        val mac = Mac.getInstance(envelopeMacAlgorithmID.algorithmName)
        val signingKey = SecretKeySpec(plainTextKey, envelopeMacAlgorithmID.algorithmName)
        mac.init(signingKey)

        // The HMAC is keyed with the plaintext data key, and the decrypting side recomputes it
        // over the same bytes before it uses the key.
        val signature = mac.doFinal(header)

        // The header comes first, then the signature, with no separator between them.
        return header + signature
    }

    companion object {
        private const val VERSION = 2
        private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES = 6
    }
}
