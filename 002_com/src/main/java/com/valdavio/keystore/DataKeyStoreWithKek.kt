/*
 * Presents a keyset handle as a KeyStoreAPI. Creating and looking up keys go through a
 * DataKeyGenerator bound to the same handle and algorithm. Encrypting a supplied key and the store
 * name come from the handle directly.
 */
package com.valdavio.keystore

import com.valdavio.crypt.EncryptionAlgorithmID

class DataKeyStoreWithKek
constructor(algorithmID: EncryptionAlgorithmID, private val keysetHandle: KeysetHandle) : KeyStoreAPI {
    override val name: String
        get() = keysetHandle.keystoreName

    private val dataKeyGenerator = DataKeyGenerator(algorithmID, keysetHandle)

    override fun createSecretKey(): SecretKeyAPI {
        return dataKeyGenerator.createDataKey()
    }

    override fun getSecretKey(encryptedKey: ByteArray): SecretKeyAPI {
        return dataKeyGenerator.getDataKey(encryptedKey)
    }

    override fun encryptSecretKey(plainKey: ByteArray): SecretKeyAPI {
        return keysetHandle.encryptSecretKey(plainKey)
    }

}
