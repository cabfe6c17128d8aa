/*
 * Generates a keystore file with SelfSigner, then reads it back through the standard JKS KeyStore
 * API to check the certificate, its names and the key algorithm.
 */
package com.valdavio.ssl

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SelfSignerTest {

    @Test
    fun `generated keystore reads back with a self-signed certificate for the CN`(@TempDir dir: File) {
        // The path includes a subfolder that does not exist yet, so generateKeystore must create
        // parent directories.
        val path = File(dir, "sub/self-signed.jks").path
        SelfSigner.generateKeystore(path, "changeit", 2048, "localhost")

        val keyStore = KeyStore.getInstance("JKS").apply { File(path).inputStream().use { load(it, "changeit".toCharArray()) } }
        val cert = keyStore.getCertificate(SelfSigner.SELF_SIGNED_ALIAS) as X509Certificate
        // verify with the certificate's own public key throws unless the certificate is
        // self-signed.
        cert.verify(cert.publicKey)
        assertEquals("CN=localhost", cert.subjectX500Principal.name)
        // Subject alternative name type 2 is a DNS name in X.509; exactly one is expected,
        // matching the CN.
        assertEquals(listOf(listOf<Any>(2, "localhost")), cert.subjectAlternativeNames.map { it.toList() })
        assertEquals("RSA", keyStore.getKey(SelfSigner.SELF_SIGNED_ALIAS, "changeit".toCharArray()).algorithm)
    }
}
