/*
 * Checks LegacyCryptAPI under AES-128-CBC Legacy with a 16-byte key of sevens, where the
 * collection name decides how the IV is chosen. access_token uses the fixed IV. db_connection uses
 * a random one when the keystore reports an external key, and the fixed one otherwise. An unknown
 * collection name is refused.
 */
package com.valdavio.crypt

import com.valdavio.keystore.legacy.LegacyKeyStore
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LegacyCryptTest {

    private val plain = "secret".toByteArray()

    @Test
    fun `collections encrypt with their own IV rule and decrypt`() {
        val crypt = LegacyCryptAPI.create(LegacyKeyStore(ByteArray(16) { 7 }, hasExternalKey = true), "AES-128-CBC Legacy")

        // access_token keeps the fixed IV inside the key, so equal input gives equal output.
        val fixed = crypt.encryptBytes("access_token", plain)
        assertArrayEquals(fixed, crypt.encryptBytes("access_token", plain))
        assertArrayEquals(plain, crypt.decryptBytes("access_token", fixed))

        // db_connection has a random IV with an external key, written ahead of the ciphertext.
        val random = crypt.encryptBytes("db_connection", plain)
        assertFalse(random.contentEquals(crypt.encryptBytes("db_connection", plain)))
        // The random IV is 16 bytes, one AES block, placed ahead of output that is otherwise as
        // long as the fixed-IV form.
        assertTrue(random.size == fixed.size + 16)
        assertArrayEquals(plain, crypt.decryptBytes("db_connection", random))

        // Any name outside the known collections throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { crypt.encryptBytes("no_such_collection", plain) }
    }

    @Test
    fun `without an external key db_connection uses the fixed IV`() {
        val crypt = LegacyCryptAPI.create(LegacyKeyStore(ByteArray(16) { 7 }, hasExternalKey = false), "AES-128-CBC Legacy")
        // With no external key both collections give identical bytes for the same input.
        assertArrayEquals(crypt.encryptBytes("access_token", plain), crypt.encryptBytes("db_connection", plain))
    }
}
