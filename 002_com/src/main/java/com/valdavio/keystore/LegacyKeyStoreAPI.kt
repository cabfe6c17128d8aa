/*
 * Keystore contract keyed by collection name, plus a helper treating a key as empty when it has no
 * bytes or only zero bytes.
 */
package com.valdavio.keystore

interface LegacyKeyStoreAPI {

    fun createSecretKey(collectionName: String): SecretKeyAPI

    fun getSecretKey(collectionName: String, encryptedKey: ByteArray): SecretKeyAPI

    fun supportsReKey(collectionName: String): Boolean

    fun isRandomKey(collectionName: String): Boolean

    fun isValidCollectionName(collectionName: String): Boolean

    companion object {
        fun isKeyEmpty(key: ByteArray): Boolean {
            // For example, [0,0,0] counts as empty, while [0,1] does not.
            return key.isEmpty() || key.contentEquals(ByteArray(key.size))
        }
    }
}
