package com.valdavio.crypt

import com.valdavio.crypt.gcm.GCMCrypt
import com.valdavio.keystore.KeyStoreAPI

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

import javax.crypto.Cipher

interface CryptAPI {

    val name: String

    /**
     * @param [context] This is an implementation-specific additional field that can be used to influence the creation
     * of the [SecureInputStream] returned from this function.
     */
    fun decryptInputStream(
        context: ByteArray,
        inputStream: InputStream,
    ): SecureInputStream

    /**
     * @param [context] This is an implementation-specific additional field that can be used to influence the creation
     * of the [OutputStream] returned from this function.
     */
    fun encryptOutputStream(context: ByteArray, outputStream: OutputStream): OutputStream

    /**
     * @param [context] This is an implementation-specific additional field that can be used to influence the creation
     * of the [ByteArray] returned from this function.
     */
    fun encryptBytes(context: ByteArray, unencryptedInput: ByteArray): ByteArray {
        // The initial capacity is only a size hint; the buffer grows if the output is larger.
        val output = ByteArrayOutputStream(unencryptedInput.size)
        // The stream is closed before reading output, so bytes emitted on close are included.
        encryptOutputStream(context, output).use {
            it.write(unencryptedInput)
        }
        return output.toByteArray()
    }

    /**
     * @param [context] This is an implementation-specific additional field that can be used to influence the creation
     * of the value returned from this function.
     */
    fun decryptBytes(context: ByteArray, encryptedInput: ByteArray): ByteArray {
        return ByteArrayOutputStream(encryptedInput.size).use { baos ->
            ByteArrayInputStream(encryptedInput).use { bais ->
                decryptInputStream(context, bais).copyTo(baos)
            }
            // ByteArrayOutputStream.close has no effect, so reading it inside use still works.
            baos.toByteArray()
        }
    }

    companion object Factory {
        /**
         * @param [name] One of "AES-GCM-128", "AES-GCM-256", or "AES-GCM", which picks the largest key size allowed.
         */
        fun create(
            keyStore: KeyStoreAPI,
            name: String,
        ): CryptAPI {
            val choice = when (name) {
                "AES-GCM" -> {
                    // This resolves using the JCE policy limit. A limit of 128 gives
                    // "AES-GCM-128"; 256 or more gives "AES-GCM-256".
                    if (Cipher.getMaxAllowedKeyLength("AES") >= 256) {
                        "AES-GCM-256"
                    } else {
                        "AES-GCM-128"
                    }
                }
                else -> name
            }

            // Names other than the two concrete ones throw IllegalArgumentException, including an
            // unresolved "AES-GCM".
            return when (choice) {
                "AES-GCM-128" -> GCMCrypt(
                    EncryptionAlgorithmID.AES_GCM_128, keyStore,
                )
                "AES-GCM-256" -> GCMCrypt(
                    EncryptionAlgorithmID.AES_GCM_256, keyStore,
                )
                else -> throw IllegalArgumentException(
                    "Crypt of name $choice is not supported"
                )
            }.apply {
                // This guards against an implementation whose name differs from the requested one.
                // Callers of "AES-GCM" see the resolved concrete name.
                require(choice == this.name) {
                    "expected \"${this.name}\" to be equal to \"$choice\""
                }
            }
        }
    }
}
