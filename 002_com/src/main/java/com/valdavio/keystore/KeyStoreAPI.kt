/*
 * Operations a key store offers for creating, recovering and encrypting secret keys, plus a check
 * for blank keys.
 */
package com.valdavio.keystore

interface KeyStoreAPI {
    val name: String
    fun createSecretKey(): SecretKeyAPI
    fun getSecretKey(encryptedKey: ByteArray): SecretKeyAPI
    fun encryptSecretKey(plainKey: ByteArray): SecretKeyAPI

    companion object {

        fun isKeyEmpty(key: ByteArray): Boolean {
            // Returns true for a zero-length array or for one made only of zero bytes, such as
            // byteArrayOf(0, 0).
            return !key.isNotEmpty() || key.contentEquals(ByteArray(key.size) { 0 })
        }
    }
}
