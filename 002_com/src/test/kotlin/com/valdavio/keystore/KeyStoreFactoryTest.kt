/*
 * Checks that KeyStoreFactory builds a keystore from a master key and an encrypted key-encryption
 * key (EKEK), both read through an EnvironmentInterface. It also checks that data keys the
 * keystore creates unwrap to the same bytes, and that a different master key is rejected. Each
 * case first uses a factory that knows only the master key to mint the EKEK string. It then builds
 * a second factory whose environment holds both settings and asks it to create the "maestro"
 * keystore.
 */
package com.valdavio.keystore

import com.valdavio.configuration.interfaces.EnvironmentInterface
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KeyStoreFactoryTest {

    /**
     * Adapts a plain map to EnvironmentInterface; internalGet returns null for any key absent from
     * the map, which is how a setting is left unset.
     */
    private fun environment(env: Map<String, String>) = object : EnvironmentInterface {
        override fun internalGet(key: String) = env[key]
    }

    @Test
    fun `service keystore from a local master key and a minted EKEK wraps and unwraps data keys`() {
        // Thirty-two bytes of value 1, Base64-encoded, so this master key decodes to exactly 32
        // bytes.
        val masterKey = Base64.getEncoder().encodeToString(ByteArray(32) { 1 })
        val ekek = KeyStoreFactory(KeyStoreConfiguration(environment(mapOf("looker_master_key" to masterKey))))
            .generateEkekString()
        val keyStore = KeyStoreFactory(KeyStoreConfiguration(environment(
            mapOf("looker_master_key" to masterKey, "looker_maestro_ekek" to ekek)
        ))).create("maestro")

        keyStore.createSecretKey().use { created ->
            assertEquals(32, created.plainTextKey.size)
            // The encrypted form must differ from the plain key, so createSecretKey hands back a
            // wrapped copy alongside the raw key.
            assertFalse(created.plainTextKey.contentEquals(created.encryptedKey))
            // Round trip: unwrapping the encrypted bytes through getSecretKey must give back the
            // same plain bytes, and `use` closes both key objects afterwards.
            keyStore.getSecretKey(created.encryptedKey).use { assertArrayEquals(created.plainTextKey, it.plainTextKey) }
        }
        assertEquals("LOCAL_KEYSTORE", keyStore.name)

        // Another master key cannot open the EKEK.
        val other = Base64.getEncoder().encodeToString(ByteArray(32) { 2 })
        // The EKEK was minted under the key of all ones, so creating the keystore with 32 bytes of
        // value 2 must throw KeyStoreFactoryException rather than return a keystore.
        assertThrows<KeyStoreFactoryException> {
            KeyStoreFactory(KeyStoreConfiguration(environment(
                mapOf("looker_master_key" to other, "looker_maestro_ekek" to ekek)
            ))).create("maestro")
        }
    }

    @Test
    fun `a master key that is not Base64 is used as its raw bytes`() {
        // 29 Base64 letters and 3 other characters: the MIME decoder refuses it, so its 32 raw bytes are the key.
        val env = mutableMapOf("looker_master_key" to "abcdefghijklmnopqrstuvwxyzABC!!!")
        // The map is shared between both factories: the EKEK minted under the raw-byte master key
        // is written back into it, so the second factory sees both settings.
        env["looker_maestro_ekek"] = KeyStoreFactory(KeyStoreConfiguration(environment(env))).generateEkekString()
        val keyStore = KeyStoreFactory(KeyStoreConfiguration(environment(env))).create("maestro")
        keyStore.createSecretKey().use { created ->
            keyStore.getSecretKey(created.encryptedKey).use { assertArrayEquals(created.plainTextKey, it.plainTextKey) }
        }
    }
}
