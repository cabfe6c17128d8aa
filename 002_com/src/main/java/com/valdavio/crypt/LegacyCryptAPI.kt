package com.valdavio.crypt

import com.valdavio.crypt.legacy.LegacyCrypt
import com.valdavio.keystore.LegacyKeyStoreAPI

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

interface LegacyCryptAPI {

    val name: String

    /**
     * @param [collectionName] This is an implementation-specific additional field that can be used to influence the
     * creation of the [SecureInputStream] returned from this function.
     */
    fun decryptInputStream(
        collectionName: String,
        inputStream: InputStream,
    ): SecureInputStream

    /**
     * @param [collectionName] This is an implementation-specific additional field that can be used to influence the creation
     * of the [OutputStream] returned from this function.
     */
    fun encryptOutputStream(collectionName: String, outputStream: OutputStream): OutputStream

    /**
     * @param [collectionName] This is an implementation-specific additional field that can be used to influence the creation
     * of the [ByteArray] returned from this function.
     */
    fun encryptBytes(collectionName: String, unencryptedInput: ByteArray): ByteArray {
        // The capacity is only a hint; the buffer grows past the input size when needed.
        val output = ByteArrayOutputStream(unencryptedInput.size)
        // The stream is closed before reading output, so anything written on close is part of the
        // result.
        encryptOutputStream(collectionName, output).use {
            it.write(unencryptedInput)
        }
        return output.toByteArray()
    }

    /**
     * @param [collectionName] This is an implementation-specific additional field that can be used to influence the creation
     * of the value returned from this function.
     */
    fun decryptBytes(collectionName: String, encryptedInput: ByteArray): ByteArray {
        return ByteArrayOutputStream(encryptedInput.size).use { baos ->
            ByteArrayInputStream(encryptedInput).use { bais ->
                decryptInputStream(collectionName, bais).copyTo(baos)
            }
            // Closing a ByteArrayOutputStream has no effect, so reading after use begins is fine.
            baos.toByteArray()
        }
    }

    companion object Factory {
        /**
         * @param [name] The only supported Implementation is "AES-128-CBC Legacy".
         */
        fun create(keyStore: LegacyKeyStoreAPI, name: String): LegacyCryptAPI {
            // Only the exact string "AES-128-CBC Legacy" is accepted; any other name throws
            // IllegalArgumentException.
            return when (name) {
                "AES-128-CBC Legacy" -> {
                    LegacyCrypt(keyStore)
                }
                else -> throw IllegalArgumentException(
                    "Crypt of name $name is not supported.  \"AES-128-CBC Legacy\" is the only supported" +
                        " LegacyCryptAPI implementation"
                )
            }.apply {
                // This fails if LegacyCrypt reports a name other than the one requested.
                require(name == this.name) {
                    "expected \"${this.name}\" to be equal to \"$name\""
                }
            }
        }
    }
}
