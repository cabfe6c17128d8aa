/*
 * Checks that Hash gives the expected SHA-256 digest of a known input, written as lowercase hex.
 * verify accepts the same input but throws SecurityException for a different one, instead of
 * returning false.
 */
package com.valdavio.crypt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HashTest {

    @Test
    fun `SHA-256 hash verifies its input and refuses another`() {
        val hash = Hash()
        val known = hash.generate("abc".toByteArray())
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            known.joinToString("") { "%02x".format(it) }
        )
        assertTrue(hash.verify("abc".toByteArray(), known))
        assertThrows<SecurityException> { hash.verify("abd".toByteArray(), known) }
    }
}
