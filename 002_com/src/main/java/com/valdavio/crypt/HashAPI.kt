/*
 * Contract for making a byte digest and checking input against a known one.
 */
package com.valdavio.crypt

interface HashAPI {
    fun generate(input: ByteArray): ByteArray
    fun verify(input: ByteArray, knownHash: ByteArray): Boolean
}
