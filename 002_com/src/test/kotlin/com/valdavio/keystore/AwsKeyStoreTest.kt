/*
 * Starts KmsStandIn over TLS with a freshly generated self-signed keystore, then points the AWS
 * SDK at it through JVM system properties: region, credentials, trust store and a regions file
 * override. The per-class lifecycle lets the non-static BeforeAll and AfterAll share the kms
 * field, setting those properties once and clearing them after all tests. The test builds a
 * KMS-backed keystore from environment values and checks data key wrap and unwrap, an AES-GCM
 * round trip and the keystore name. It then shows that a changed encryption context stops the
 * keystore from being created.
 */
package com.valdavio.keystore

import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.crypt.CryptAPI
import com.valdavio.ssl.SelfSigner
import java.io.File
import kms.KmsStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The AWS KMS keystore through the real SDK client, sent to the KMS stand-in by the SDK's settings. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AwsKeyStoreTest {

    private lateinit var kms: KmsStandIn
    private val settings = mapOf(
        "aws.region" to "us-east-1", "aws.accessKeyId" to "test", "aws.secretKey" to "test",
        "javax.net.ssl.trustStorePassword" to "changeit",
    )

    @BeforeAll
    fun start(@TempDir dir: File) {
        val keystore = File(dir, "kms.jks").path
        // Makes a 2048-bit self-signed certificate for localhost, so the SDK's TLS connection
        // verifies against this same file as its trust store.
        SelfSigner.generateKeystore(keystore, "changeit", 2048, "localhost")
        kms = KmsStandIn(keystore, "changeit")
        kms.addKey("alias/test-cmk")
        // The regions file is written for us-east-1 and installed below as the SDK's region
        // override.
        val regions = File(dir, "regions.xml").also { kms.writeRegionFile(it, "us-east-1") }
        (settings + mapOf("javax.net.ssl.trustStore" to keystore,
            "com.amazonaws.regions.RegionUtils.fileOverride" to regions.path)).forEach(System::setProperty)
    }

    @AfterAll
    fun stop() {
        // Stops the server, then clears every property set in start, including the two outside
        // settings.
        kms.stop()
        (settings.keys + listOf("javax.net.ssl.trustStore", "com.amazonaws.regions.RegionUtils.fileOverride"))
            .forEach(System::clearProperty)
    }

    @Test
    fun `service keystore backed by KMS mints an EKEK and wraps data keys for AES-GCM`() {
        val env = mutableMapOf("looker_aws_cmk" to "alias/test-cmk", "looker_aws_kms_ec" to "test-context")
        val environment = object : EnvironmentInterface {
            override fun internalGet(key: String) = env[key]
        }
        // Minting the EKEK uses the CMK alias and the context already in env, so both must be set
        // before this line.
        env["looker_maestro_ekek"] = KeyStoreFactory(KeyStoreConfiguration(environment)).generateEkekString()
        val keyStore = KeyStoreFactory(KeyStoreConfiguration(environment)).create("maestro")

        // Creates a data key, unwraps its encrypted form and expects the same plain key; use
        // closes both.
        keyStore.createSecretKey().use { created ->
            keyStore.getSecretKey(created.encryptedKey).use { assertArrayEquals(created.plainTextKey, it.plainTextKey) }
        }
        val crypt = CryptAPI.create(keyStore, "AES-GCM")
        assertArrayEquals("x".toByteArray(), crypt.decryptBytes(byteArrayOf(1), crypt.encryptBytes(byteArrayOf(1), "x".toByteArray())))
        assertEquals("AWS_KMS", keyStore.name)

        // KMS opens the EKEK only under the encryption context it was minted with.
        env["looker_aws_kms_ec"] = "other"
        // The environment is read on each lookup, so changing only the context makes create throw
        // KeyStoreFactoryException instead of returning a keystore.
        assertThrows<KeyStoreFactoryException> { KeyStoreFactory(KeyStoreConfiguration(environment)).create("maestro") }
    }
}
