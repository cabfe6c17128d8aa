/*
 * Contract exposing envelope bytes and building a Cipher from a given string.
 */
package com.valdavio.crypt

import javax.crypto.Cipher

interface EncryptionEnvelope {
    fun envelope(): ByteArray
    fun buildCipher(cipherAllocatorString: String): Cipher
}
