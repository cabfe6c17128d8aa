/*
 * Exposes a key in encrypted and plaintext form. shred zeroes both arrays in place, and close
 * calls shred, so use wipes the key on exit.
 */
package com.valdavio.keystore

import java.io.Closeable

interface SecretKeyAPI : Closeable {
    val encryptedKey: ByteArray

    val plainTextKey: ByteArray

    fun shred() {
        plainTextKey.fill(0)
        encryptedKey.fill(0)
    }

    fun finalize() {
        if (!KeyStoreAPI.isKeyEmpty(plainTextKey) || !KeyStoreAPI.isKeyEmpty(encryptedKey)) {
            println("Warning: Shredding SecretKey in finalizer for $this")
            shred()
        }
    }

    override fun close() {
        shred()
    }
}
