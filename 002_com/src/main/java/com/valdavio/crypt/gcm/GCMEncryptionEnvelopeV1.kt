/*
 * Holds the parameters for one AES-GCM encryption in the version 1 layout. buildCipher returns a
 * cipher initialised for encryption with the stored key and IV, and envelope returns the header
 * the decrypting side needs, followed by an HMAC over it. Unlike version 2 there is no context, so
 * no additional authenticated data enters the GCM tag.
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

class GCMEncryptionEnvelopeV1 constructor(
    private val encryptionAlgorithmID: EncryptionAlgorithmID,
    private val envelopeMacAlgorithmID: MACAlgorithmID,
    private val iv: ByteArray,
    private val plainTextKey: ByteArray,
    private val authenticationTagBits: Int,
    private val encryptedSecretKey: ByteArray
) : EncryptionEnvelope {

    override fun buildCipher(cipherAllocatorString: String): Cipher {
        val gcmParameterSpec = GCMParameterSpec(authenticationTagBits, iv)
        val secretKeySpec = SecretKeySpec(plainTextKey, "AES")
        val cipher = CipherAllocator.create(cipherAllocatorString)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec)
        return cipher
    }

    override fun envelope(): ByteArray {
        // The six fixed bytes plus the IV and encrypted key; with a 12-byte IV and a 32-byte
        // encrypted key the header is 50 bytes.
        val buff = ByteBuffer.allocate(ENVELOPE_HEADER_FIELD_SIZE_BYTES + iv.size + encryptedSecretKey.size)
        buff.put(VERSION.toByte())
        buff.put(encryptionAlgorithmID.ordinal.toByte())
        // The IV length is stored in one byte and the key length in two, so the reader can split
        // the variable fields.
        buff.put(iv.size.toByte())
        buff.put(iv)
        buff.putShort(encryptedSecretKey.size.toShort())
        buff.put(encryptedSecretKey)
        buff.put(envelopeMacAlgorithmID.ordinal.toByte())

        val header = buff.array()

        val mac = Mac.getInstance(envelopeMacAlgorithmID.algorithmName)
        // The plaintext data key also serves as the HMAC key, so only a reader that can unwrap
        // encryptedSecretKey can check the signature.
        val signingKey = SecretKeySpec(plainTextKey, envelopeMacAlgorithmID.algorithmName)
        mac.init(signingKey)

        val signature = mac.doFinal(header)

        // The signature follows the header directly with no length field; the reader takes its
        // size from the MAC ID.
        return header + signature
    }

    companion object {
        private const val VERSION = 1
        private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES = 6
    }
}
