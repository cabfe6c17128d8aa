/*
 * Round-trips data through CryptAPI on a keystore whose master key is a fixed 32-byte pattern and
 * whose EKEK is generated into the same environment map. It covers bytes and streams under each
 * accepted AES-GCM name and shows that the bare name resolves to AES-GCM-256. It checks that
 * another context or one changed byte makes decryption throw GeneralSecurityException. It also
 * checks that decryption copes with a source that returns one byte per read.
 */
package com.valdavio.crypt

import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.keystore.KeyStoreConfiguration
import com.valdavio.keystore.KeyStoreFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CryptAPITest {

    private val keyStore = run {
        val env = mutableMapOf("looker_master_key" to Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }))
        val environment = object : EnvironmentInterface {
            override fun internalGet(key: String) = env[key]
        }
        env["looker_crypt_ekek"] = KeyStoreFactory(KeyStoreConfiguration(environment)).generateEkekString()
        KeyStoreFactory(KeyStoreConfiguration(environment)).create("crypt")
    }
    /**
     * The context is bound into the ciphertext, so decrypting under any other context must fail.
     */
    private val context = "redis".toByteArray()
    private val plain = "some cached bytes".toByteArray()

    @Test
    fun `bytes and streams round-trip under each AES-GCM name`() {
        for (name in listOf("AES-GCM", "AES-GCM-128", "AES-GCM-256")) {
            val crypt = CryptAPI.create(keyStore, name)
            assertArrayEquals(plain, crypt.decryptBytes(context, crypt.encryptBytes(context, plain)), name)

            val sink = ByteArrayOutputStream()
            // use closes the encrypting stream before the sink is read, so everything it buffered
            // is written out.
            crypt.encryptOutputStream(context, sink).use { it.write(plain) }
            val read = crypt.decryptInputStream(context, ByteArrayInputStream(sink.toByteArray())).readBytes()
            assertArrayEquals(plain, read, name)
        }
        assertEquals("AES-GCM-256", CryptAPI.create(keyStore, "AES-GCM").name)
    }

    @Test
    fun `a wrong context or tampered bytes fail`() {
        val crypt = CryptAPI.create(keyStore, "AES-GCM-128")
        val sealed = crypt.encryptBytes(context, plain)
        assertThrows<GeneralSecurityException> { crypt.decryptBytes("other".toByteArray(), sealed) }
        // One byte in the envelope header, one in the ciphertext.
        for (index in listOf(1, sealed.size - 20)) {
            // Adds one to a single byte of a copy, so each pass starts again from the unaltered
            // sealed bytes.
            val tampered = sealed.copyOf().also { it[index] = (it[index] + 1).toByte() }
            assertThrows<GeneralSecurityException> { crypt.decryptBytes(context, tampered) }
        }
    }

    @Test
    fun `a stream that hands out one byte per read still decrypts`() {
        val crypt = CryptAPI.create(keyStore, "AES-GCM")
        val sealed = crypt.encryptBytes(context, plain)
        val trickle = object : java.io.FilterInputStream(ByteArrayInputStream(sealed)) {
            // Caps every bulk read at one byte, so the decryptor must keep reading until its
            // header and data are complete instead of counting on one read to fill its buffer.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
        }
        assertArrayEquals(plain, crypt.decryptInputStream(context, trickle).readBytes())
    }
}
