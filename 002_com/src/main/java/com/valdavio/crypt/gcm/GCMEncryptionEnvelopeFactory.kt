/*
 * Chooses envelope classes by version. New encryptions always use the version 2 layout, with an
 * HMAC-SHA256 header signature and a fresh IV. Decryption reads the leading version byte and hands
 * the rest of the stream to the matching parser.
 */
package com.valdavio.crypt.gcm

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.crypt.EncryptionEnvelope
import com.valdavio.keystore.KeyStoreAPI
import com.valdavio.keystore.SecretKeyAPI
import java.io.DataInputStream
import java.io.InputStream

object GCMEncryptionEnvelopeFactory {

    private const val VERSION_ONE: Byte = 1

    fun createEncryptionEnvelope(
        context: ByteArray,
        algorithmID: EncryptionAlgorithmID,
        key: SecretKeyAPI,
        authenticationTagBits: Int,
    ): EncryptionEnvelope {
        // The IV comes from IVNonceGenerator, so each envelope gets a new 12-byte value made of
        // counter and random bytes.
        return GCMEncryptionEnvelopeV2(
            algorithmID,
            MACAlgorithmID.SHA256,
            IVNonceGenerator.generate(),
            // The data key may be longer than the algorithm's key, e.g. 32 bytes for AES-GCM-128.
            key.plainTextKey.copyOfRange(0, algorithmID.keyBytes),
            context,
            authenticationTagBits,
            key.encryptedKey
        )
    }

    fun createDecryptionEnvelope(
        context: ByteArray,
        inputStream: InputStream,
        authenticationTagBits: Int,
        keyStore: KeyStoreAPI
    ): EncryptionEnvelope {
        val reader = DataInputStream(inputStream)
        val version = reader.readByte()
        // Only byte 1 selects the version 1 parser, which takes no context; every other byte,
        // including unknown ones, goes to the version 2 parser.
        return when (version) {
            VERSION_ONE -> GCMDecryptionEnvelopeV1(
                version, reader, authenticationTagBits, keyStore
            )

            else -> GCMDecryptionEnvelopeV2(
                version, reader, context, authenticationTagBits, keyStore
            )
        }
    }

}
