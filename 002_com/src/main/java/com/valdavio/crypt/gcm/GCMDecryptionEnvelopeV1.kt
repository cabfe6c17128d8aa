package com.valdavio.crypt.gcm

import com.valdavio.crypt.CipherAllocator
import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.crypt.EncryptionEnvelope
import com.valdavio.keystore.KeyStoreAPI

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Parses the header after the version byte and keeps either the real key and IV or random ones,
 * depending on the MAC check.
 */
class GCMDecryptionEnvelopeV1(
    version: Byte,
    reader: DataInputStream,
    private val authenticationTagBits: Int,
    keyStore: KeyStoreAPI
) : EncryptionEnvelope {
    companion object {
        private val SECURE_RANDOM = SecureRandom()
        /**
         * 1 + 1 + 1 + 2 + 1 = 6 bytes, the fixed part of the header. The IV and encrypted key
         * lengths are added to it.
         */
        private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES =
            6 //Byte, Byte, Byte, Short, Byte | version, alg ID, ivlen, keylen, hmac alg id

    }

    private val keyToUse: ByteArray
    private val ivToUse: ByteArray
    private val envelopeBuilder: () -> ByteArray

    init {
        try {
            val algID = EncryptionAlgorithmID.fromInt(reader.readByte().toInt())
            // A negative length byte makes the array allocation throw, which is turned into the
            // generic exception below.
            val iv = ByteArray(reader.readByte().toInt())
            reader.readFully(iv)
            val encKey = ByteArray(reader.readShort().toInt())
            reader.readFully(encKey)
            val hMacAlgID = MACAlgorithmID.fromInt(reader.readByte().toInt())

            /*
                In order to mitigate a potential padding oracle attack we generate a random IV and invalid key to issue an authentication error instead of a padding error
             */
            val invalidIV = IVNonceGenerator.generate()
            val invalidKey = ByteArray(algID.keyBytes).apply {
                SECURE_RANDOM.nextBytes(this)
            }
            // Returns a key of algID.keyBytes bytes even when the keystore fails, so the MAC check
            // always runs.
            val decryptionKey: ByteArray =
                fetchPlainTextKey(keyStore, algID, encKey, invalidKey)
            when (hMacAlgID) {
                MACAlgorithmID.SHA256 -> {
                    val signatureToMatch = ByteArray(MACAlgorithmID.SHA256.signatureBytesSize).apply {
                        reader.readFully(this)
                    }
                    val isSignatureToMatchValid = isSignatureValid(
                        signatureToMatch,
                        decryptionKey,
                        version,
                        algID,
                        iv,
                        encKey,
                        hMacAlgID
                    )
                    //Constant flow control flow to ensure we behave the same for an invalid set of parameters
                    val ivs = arrayOf(iv, invalidIV)
                    val keys = arrayOf(decryptionKey, invalidKey)
                    val indexToUse = if (isSignatureToMatchValid) 0 else 1
                    ivToUse = ivs[indexToUse]
                    keyToUse = keys[indexToUse]
                    // This captures keyToUse by reference, so it sees the zeroing done in
                    // buildCipher.
                    envelopeBuilder = {
                        val nextEnvelope =
                            GCMEncryptionEnvelopeV1(
                                algID,
                                hMacAlgID,
                                ivToUse,
                                keyToUse,
                                authenticationTagBits,
                                encKey
                            )
                        nextEnvelope.envelope()
                    }
                }

            }
        } catch (e: Throwable) {
            throw GeneralSecurityException("Unknown cipher exception")
        }
    }

    override fun buildCipher(cipherAllocatorString: String): Cipher {
        return try {
            // The copy keeps the cipher key intact when keyToUse is zeroed in the finally block.
            val cipherKey = SecretKeySpec(
                keyToUse.copyOf(),
                "AES"
            )
            val cipherInstance = CipherAllocator.create(cipherAllocatorString)
            val params = GCMParameterSpec(authenticationTagBits, ivToUse)
            cipherInstance.init(Cipher.DECRYPT_MODE, cipherKey, params)
            cipherInstance
        } finally {
            // The key bytes are wiped even if init throws. Anything that needs keyToUse, including
            // envelope(), must run before this.
            keyToUse.fill(0)
        }

    }

    override fun envelope(): ByteArray {
        return envelopeBuilder()
    }

    /**This function falls back to the invalidKey if the secret key can't be fetched. It is expected that the invalid key length will statically be the same length as the correct secret key
     * that is
     *
     * this holds -> invalidKey.size() === decryptionKey.size()
     * */
    private fun fetchPlainTextKey(
        keyStore: KeyStoreAPI,
        algID: EncryptionAlgorithmID,
        encKey: ByteArray,
        invalidKey: ByteArray
    ): ByteArray {
        // If the plaintext key is longer than the buffer, put throws before writing and the
        // invalid key is used instead.
        val bytesToUse = ByteBuffer.allocate(algID.keyBytes)
        try {
            keyStore.getSecretKey(encKey).use { secretKey ->
                val decryptionKey = secretKey.plainTextKey
                bytesToUse.put(decryptionKey.copyOf())
            }
        } catch (e: Exception) {
           bytesToUse.put(invalidKey)
        }
        return bytesToUse.array()
    }

    private fun isSignatureValid(
        signatureToMatch: ByteArray,
        key: ByteArray,
        version: Byte,
        algID: EncryptionAlgorithmID,
        iv: ByteArray,
        encKey: ByteArray,
        hMacAlgID: MACAlgorithmID
    ): Boolean {
        val signingKey = SecretKeySpec(key, hMacAlgID.algorithmName)
        //Get the algorithm implementation for this specific MAC
        val mac = Mac.getInstance(hMacAlgID.algorithmName)
        //Initialize the MAC with the signing key
        mac.init(signingKey)
        // Example: a 12-byte IV and a 256-byte encKey give 6 + 12 + 256 = 274 bytes.
        val bufferSize =
            ENVELOPE_HEADER_FIELD_SIZE_BYTES + iv.size + encKey.size //We won't include the MAC signature
        // These bytes must match the header as stored, which holds only if each ordinal equals the
        // stored ID byte.
        val bytesToHash = ByteBuffer.allocate(bufferSize).apply {
            put(version)
            put(algID.ordinal.toByte())
            put(iv.size.toByte())
            put(iv)
            putShort(encKey.size.toShort())
            put(encKey)
            put(hMacAlgID.ordinal.toByte())
        }
        val writtenSignature = mac.doFinal(bytesToHash.array())
        // isEqual compares the arrays without stopping at the first differing byte.
        return MessageDigest.isEqual(signatureToMatch, writtenSignature)
    }
}
