/*
 * Keystore backed by one fixed key, where every SecretKey it returns carries a copy of that key
 * plus the collection's IV and flags from CryptCollectionSettings. Every method looks the
 * collection up through settings.named. isValidCollectionName treats any exception from that
 * lookup as an invalid name, while the other methods let it propagate.
 */
package com.valdavio.keystore.legacy

import com.valdavio.keystore.LegacyKeyStoreAPI
import com.valdavio.keystore.SecretKeyAPI

/**
 * The legacy collection keystore: one AES key for every collection, used as given, with each
 * collection's IV and re-key rules from CryptCollectionSettings. The key is not wrapped, so the
 * encrypted key passed in is handed back as it is.
 */
class LegacyKeyStore(private val key: ByteArray, hasExternalKey: Boolean) : LegacyKeyStoreAPI {

    private val settings = CryptCollectionSettings(hasExternalKey)

    override fun createSecretKey(collectionName: String): SecretKeyAPI =
        getSecretKey(collectionName, byteArrayOf())

    override fun getSecretKey(collectionName: String, encryptedKey: ByteArray): SecretKeyAPI {
        val collection = settings.named(collectionName)
        // Copies, because closing the secret key zeroes its arrays.
        return SecretKey(
            encryptedKey = encryptedKey.copyOf(),
            plainTextKey = key.copyOf(),
            iv = collection.iv().copyOf(),
            useInternalIV = collection.iv == CryptCollectionSettings.IV.Fixed,
            canReKey = collection.reKey == CryptCollectionSettings.ReKey.Yes
        )
    }

    override fun supportsReKey(collectionName: String): Boolean =
        settings.named(collectionName).reKey == CryptCollectionSettings.ReKey.Yes

    /**
     * True exactly when the collection's IV kind is Random.
     */
    override fun isRandomKey(collectionName: String): Boolean =
        settings.named(collectionName).iv == CryptCollectionSettings.IV.Random

    override fun isValidCollectionName(collectionName: String): Boolean =
        runCatching { settings.named(collectionName) }.isSuccess
}
