/*
 * Parses a version 2 envelope header from a stream, unwraps the data key through the key store,
 * checks the header's HMAC with that key and prepares an AES-GCM decryption cipher. The
 * constructor does all the reading and checking and leaves ivToUse, keyToUse and envelopeBuilder
 * set, and buildCipher and envelope read that shared state afterwards. When the key cannot be
 * unwrapped or the HMAC does not match, random IV and key values stand in for the real ones.
 * Construction then still succeeds, and the failure shows up only when GCM checks the tag during
 * decryption. buildCipher zeroes the key it used, so envelope should be called before it if both
 * are needed.
 */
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
 * version is the byte the caller has already read, so reader must be positioned just after it, at
 * the algorithm ID.
 */
class GCMDecryptionEnvelopeV2(
    version: Byte,
    reader: DataInputStream,
    private val context: ByteArray,
    private val authenticationTagBits: Int,
    keyStore: KeyStoreAPI,
) : EncryptionEnvelope {

    /**
     * Both hold either the values read from the envelope or the random decoys, depending on the
     * HMAC check; buildCipher and envelopeBuilder read them.
     */
    private lateinit var ivToUse: ByteArray
    private lateinit var keyToUse: ByteArray

    override fun buildCipher(cipherAllocatorString: String): Cipher {
        return try {
            // copyOf passes a separate array to the spec, so the wipe in finally touches only
            // keyToUse.
            val secretKeySpec = SecretKeySpec(
                keyToUse.copyOf(),
                "AES"
            )
            val cipher = CipherAllocator.create(cipherAllocatorString)
            val gcmParameterSpec = GCMParameterSpec(
                authenticationTagBits,
                ivToUse
            )
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKeySpec,
                gcmParameterSpec
            )
            // The context is fed in as AAD, so it must equal the bytes given at encryption, or the
            // tag check at the end of decryption fails.
            cipher.updateAAD(context)
            cipher
        } finally {
            // Wipe the key from memory once the cipher has been built
            keyToUse.fill(0.toByte())
        }
    }

    /**
     * Builds the encryption envelope on demand.
     */
    private lateinit var envelopeBuilder: () -> ByteArray

    override fun envelope(): ByteArray {
        return envelopeBuilder()
    }

    init {
        try {
            // Fields follow in the order GCMEncryptionEnvelopeV2.envelope writes them: algorithm
            // ID, IV length and IV, two-byte key length and encrypted key, MAC ID, then the
            // signature.
            val encryptionAlgorithmID = EncryptionAlgorithmID.fromInt(reader.readByte().toInt())
            // Lengths are read as signed values; an IV length byte above 127 becomes negative, so
            // the allocation throws and the catch reports it.
            val iv = ByteArray(reader.readByte().toInt())
            reader.readFully(iv)
            val encryptedKey = ByteArray(reader.readShort().toInt())
            reader.readFully(encryptedKey)
            val hMacAlgorithmID = MACAlgorithmID.fromInt(reader.readByte().toInt())

            // Generate fake values so that an invalid envelope cannot be told apart from a valid one
            // Start with another random IV
            val tamperedIV = IVNonceGenerator.generate()
            val tamperedKey = ByteArray(encryptionAlgorithmID.keyBytes)
            SECURE_RANDOM.nextBytes(tamperedKey)

            // The decoy key is passed in so that a failed unwrap returns a key of the same length
            // instead of throwing.
            val secretKey = fetchPlainTextKey(
                keyStore,
                encryptionAlgorithmID,
                encryptedKey,
                tamperedKey
            )

            when (hMacAlgorithmID) {
                MACAlgorithmID.SHA256 -> {
                    val numberOfBytes = MACAlgorithmID.SHA256.signatureBytesSize

                    // Read the signature
                    val signature = ByteArray(numberOfBytes)
                    reader.readFully(signature)

                    // Validate the signature with the key fetched into memory
                    val isSigValid =
                        isSignatureValid(
                            signature,
                            secretKey,
                            version,
                            encryptionAlgorithmID,
                            iv,
                            encryptedKey,
                            hMacAlgorithmID
                        )

                    // Store the values depending on signature validity
                    val indexToUse = if (isSigValid) 0 else 1
                    // Both arrays are indexed with the same flag, so the IV and the key always
                    // come from the same source.
                    ivToUse = arrayOf(iv, tamperedIV)[indexToUse]
                    keyToUse = arrayOf(secretKey, tamperedKey)[indexToUse]
                    // The lambda reads ivToUse and keyToUse when invoked, not when created, so it
                    // rebuilds the header and HMAC with whatever those fields hold at that moment.
                    envelopeBuilder = {
                        val builtV2 =
                            GCMEncryptionEnvelopeV2(
                                encryptionAlgorithmID,
                                hMacAlgorithmID,
                                ivToUse,
                                keyToUse,
                                context,
                                authenticationTagBits,
                                encryptedKey
                            )

                        builtV2.envelope()
                    }
                }
            }
        } catch (t: Throwable) {
            // Any failure, including a truncated stream, becomes the same generic exception, and
            // the original cause is not attached.
            throw GeneralSecurityException("Unknown cipher exception")
        }
    }

    /**
     * Recomputes the HMAC over the header bytes as the encrypting side lays them out and compares
     * the result with the stored signature.
     */
    private fun isSignatureValid(
        signatureToMatch: ByteArray,
        key: ByteArray,
        version: Byte,
        encryptionAlgorithmID: EncryptionAlgorithmID,
        iv: ByteArray,
        encryptedKey: ByteArray,
        hMacAlgorithmID: MACAlgorithmID
    ): Boolean {
        val messageAuthenticationCodeAlgorithm = hMacAlgorithmID.algorithmName
        val signingKey = SecretKeySpec(key, messageAuthenticationCodeAlgorithm)
        val mac = Mac.getInstance(messageAuthenticationCodeAlgorithm)
        mac.init(signingKey)

        // Six fixed bytes hold the version, algorithm, IV length, two-byte key length and MAC ID;
        // a 12-byte IV and a 32-byte encrypted key give 6 + 12 + 32 = 50 bytes.
        val envelopeHeaderSize =
            ENVELOPE_HEADER_FIELD_SIZE_BYTES +
                    iv.size +
                    encryptedKey.size
        val buff = ByteBuffer.allocate(envelopeHeaderSize)
        buff.put(version)
        buff.put(encryptionAlgorithmID.ordinal.toByte())
        buff.put(iv.size.toByte())
        buff.put(iv)
        buff.putShort(encryptedKey.size.toShort())
        buff.put(encryptedKey)
        buff.put(hMacAlgorithmID.ordinal.toByte())

        val signature = mac.doFinal(buff.array())

        // MessageDigest.isEqual does not stop at the first differing byte, so the time taken does
        // not show how much of the signature matched.
        return MessageDigest.isEqual(signatureToMatch, signature)
    }

    /**
     * Unwraps encryptedKey through the key store and returns exactly keyBytes bytes, either the
     * real key or the decoy.
     */
    private fun fetchPlainTextKey(
        keyStore: KeyStoreAPI,
        encryptionAlgorithmID: EncryptionAlgorithmID,
        encryptedKey: ByteArray,
        invalidKey: ByteArray
    ): ByteArray {

        // The first keyBytes of the plaintext key are used, as on encryption; a shorter key ends
        // in the catch, which returns the decoy key.
        val secretKey = ByteBuffer.allocate(encryptionAlgorithmID.keyBytes)
        return try {
            // use closes the key store's key object once its first keyBytes bytes have been copied
            // out.
            keyStore.getSecretKey(encryptedKey).use {
                secretKey.put(it.plainTextKey.copyOfRange(0, encryptionAlgorithmID.keyBytes))
            }
            secretKey.array()
        } catch (e: Exception) {
            // The failing step throws before anything is written to the buffer, so it is still at
            // position 0 and the decoy fills it completely.
            secretKey.put(invalidKey)
            secretKey.array()
        }
    }

    companion object {
        private const val ENVELOPE_HEADER_FIELD_SIZE_BYTES = 6
        private val SECURE_RANDOM = SecureRandom()
    }


}
