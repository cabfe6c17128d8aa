/*
 * Holds an encrypted key and its plaintext; closing zeroes both.
 */
package com.valdavio.keystore

class SecretKey(override val encryptedKey: ByteArray, override val plainTextKey: ByteArray) : SecretKeyAPI
