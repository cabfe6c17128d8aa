/*
 * Keeps an in-memory table of named key-encryption keys (KEKs) in plaintext and remembers which
 * name is active. addKek fills the table with a fresh key from the backing store or an unwrapped
 * stored one. getKek and getActiveKekName hand out copies. The encrypt and recrypt methods move
 * KEKs between the backing store and a local KeyStore built from a caller-supplied plaintext key
 * and algorithm. Each SecretKeyAPI is closed through use so its arrays are zeroed after the needed
 * bytes are cloned.
 */
package com.valdavio.keystore

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.keystore.localkek.KeyStore
import java.io.Closeable
import java.security.InvalidKeyException
import java.security.KeyException

class KeysetHandle(private val backingKeyStore: KeyStoreAPI) {

    /**
     * Empty until a KEK is added with active set; each later active add replaces it.
     */
    private var kekActiveName = byteArrayOf()

    /**
     * Maps KEK names to plaintext KEK bytes; addKekTable swaps in a new map instead of mutating
     * this one.
     */
    private var kekTable = mapOf<ByteArrayWrapper, ByteArray>()

    val keystoreName: String
        get() {
            return backingKeyStore.name
        }

    @Synchronized
    private fun addKekTable(kekName: ByteArray, active: Boolean, kekSecret: SecretKeyAPI): ByteArray {
        // use closes kekSecret on both paths and zeroes its arrays, which is why the stored and
        // returned bytes are clones.
        return kekSecret.use {
            if (kekTable.containsKey(ByteArrayWrapper(kekName))) {
                kekSecret.shred()
                throw KeyException("${"KEK Name ${kekName}"} already exists")
            } else {
                // Copy-on-write: a new map is built and the reference swapped, so a previously
                // read map never changes.
                val kekTableTemp: MutableMap<ByteArrayWrapper, ByteArray> = mutableMapOf()
                kekTableTemp.putAll(kekTable)
                kekTableTemp[ByteArrayWrapper(kekName)] = kekSecret.plainTextKey.clone()
                kekTable = kekTableTemp.toMap()
                if (active) {
                    kekActiveName = kekName.clone()
                }
                kekSecret.encryptedKey.clone()
            }
        }
    }

    @Throws(KeyException::class)
    fun addKek(kekName: ByteArray, encryptedKek: ByteArray = byteArrayOf(), active: Boolean = true): ByteArray {
        // An empty encryptedKek means generate a new key; otherwise the given ciphertext is
        // unwrapped.
        val kekSecret: SecretKeyAPI = if (encryptedKek.isEmpty()) {
            backingKeyStore.createSecretKey()
        } else {
            backingKeyStore.getSecretKey(encryptedKek)
        }
        return addKekTable(kekName, active, kekSecret)
    }

    fun encryptSecretKey(plainKek: ByteArray): SecretKeyAPI {
        if (plainKek.isNotEmpty()) {
            return backingKeyStore.encryptSecretKey(plainKek)
        } else
            throw InvalidKeyException("Invalid empty key")
    }

    fun getKek(kekName: ByteArray): ByteArray {
        if (kekName.isEmpty()) {
            throw KeyException("KEK Name is blank")
        } else {
            kekTable[ByteArrayWrapper(kekName)]?.let { return it.clone() }
                ?: throw InvalidKeyException("${"KEK Name ${kekName}"} does not exist")
        }
    }

    fun getActiveKekName(): ByteArray {
        return kekActiveName.clone()
    }

    fun encryptKekWithSecretKey(
        kekName: ByteArray,
        encryptedKey: ByteArray,
        encryptionAlgorithmID: EncryptionAlgorithmID,
    ): ByteArray {
        // Unwraps encryptedKey with the backing store and uses its plaintext as the wrapping key
        // for the named KEK.
        return backingKeyStore.getSecretKey(encryptedKey).use {
            return encryptKekWithPlainTextKey(kekName, it.plainTextKey, encryptionAlgorithmID)
        }
    }

    fun encryptKekWithPlainTextKey(kekName: ByteArray, plainTextKey: ByteArray, encryptionAlgorithmID: EncryptionAlgorithmID): ByteArray {
        val keyStore = KeyStore(encryptionAlgorithmID, plainTextKey)
        // Throws before any encryption if the name is empty or not in the table.
        val kek = getKek(kekName)
        return keyStore.encryptSecretKey(kek).use {
            return it.encryptedKey.clone()
        }
    }

    fun recryptKekWithBackingKey(backupKek: ByteArray, plainTextKey: ByteArray, encryptionAlgorithmID: EncryptionAlgorithmID): ByteArray {
        val keyStore = KeyStore(encryptionAlgorithmID, plainTextKey)
        // Decrypts backupKek with the local key, then re-encrypts that plaintext under the backing
        // store; both secrets are shredded on exit.
        return keyStore.getSecretKey(backupKek).use { sk0 ->
            encryptSecretKey(sk0.plainTextKey).use { sk1 ->
                return sk1.encryptedKey.clone()
            }
        }
    }

    // Gives byte arrays content-based equality so they can be used as map keys.
    private class ByteArrayWrapper(private val byteArray: ByteArray) {
        /**
         * The hash is computed once, so the wrapped array must not change after wrapping.
         */
        private val hashCode: Int = byteArray.contentHashCode()
        override fun equals(other: Any?): Boolean {
            return if (other is ByteArrayWrapper) {
                byteArray.contentEquals(other.byteArray)
            } else {
                super.equals(other)
            }
        }

        override fun hashCode(): Int {
            return hashCode
        }
    }
}
