package com.valdavio.ssl

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Security
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

@Suppress("SpellCheckingInspection")
object SelfSigner {

    /**
     * Alias of the single key entry; code that reads this keystore must use the same alias.
     */
    const val SELF_SIGNED_ALIAS = "looker.self.signed"

    /**
     * Invoking this method will cause a keypair to be generated, and a self-signed X509 certificate
     * to be signed by this key.  This certificate and keypair will be saved into a new keystore file.
     *
     * @param keystoreFilePath The location for the keystore
     * @param password The password for the keystore
     * @param numBits The number of bits of the generated key.
     * @param CN The cert's common name
     */
    fun generateKeystore(
        keystoreFilePath: String,
        password: String,
        numBits: Int,
        CN: String
    ) {
        // The certificate is built with the BouncyCastle X509 tools, registered as a JCE provider.
        Security.addProvider(BouncyCastleProvider())
        // Generate a random RSA keypair
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(numBits)
        val keyPair = keyPairGenerator.generateKeyPair()
        // Prepare a SHA-256 with RSA Signer.  This is what actually "signs" the certificate and
        // attests that it belongs to us.
        val builder = JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider("BC")
        val sigGen = builder.build(keyPair.private)
        // The certificate itself will contain information about us - as the subject.  But, because
        // it's self-signed, we're also the issuer.  We'll build up these fields here.  In addition
        // to the issuer/subject, the cert must have a random serial number, and it must have
        // valid-from/valid-to properties.
        val key = keyPair.public
        val subPubKeyInfo = SubjectPublicKeyInfo.getInstance(key.encoded)
        // nextInt(Int.MAX_VALUE) returns 0 to 2^31−2, so the serial is never negative.
        val randSerial = BigInteger.valueOf(SecureRandom().nextInt(Int.MAX_VALUE).toLong())
        val notBefore = Date(System.currentTimeMillis())
        // 315360000000 ms is 3650 days (365 × 10 × 86400 s), about ten years with no leap days
        // counted.
        val notAfter = Date(System.currentTimeMillis() + 315360000000L)
        val x500Name = X500Name("CN=$CN")
        val v3CertGen = X509v3CertificateBuilder(
            x500Name, randSerial, notBefore, notAfter, x500Name, subPubKeyInfo
        )
        // CN is also the DNS subject alternative name, so it should be a host name.
        val altName = GeneralName(GeneralName.dNSName, CN)
        val subjectAltName = GeneralNames(altName)
        v3CertGen.addExtension(Extension.subjectAlternativeName, false, subjectAltName)
        // Marked critical with CA=true, so the certificate can act as its own trust root.
        v3CertGen.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        val certHolder = v3CertGen.build(sigGen)
        // Now we have to generate a KeyStore, which is where Java stores keys and certs it
        // will be able to use later.
        val keyStore = KeyStore.getInstance("JKS")
        // initialize the KeyStore to start empty
        val keystorePass = password.toCharArray()
        // Loading a null stream creates an empty keystore, which is required before any entry can
        // be set.
        keyStore.load(null, keystorePass)
        // set the key and cert (converted to a Java X509 certificate) on the KeyStore
        keyStore.setKeyEntry(
            SELF_SIGNED_ALIAS,
            keyPair.private,
            keystorePass,
            arrayOf<Certificate>(JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder))
        )
        // and finally, save this KeyStore to a file
        val keystoreFile = File(keystoreFilePath)
        val parentDir = keystoreFile.parentFile
        // parentFile is null for a bare file name, which then goes into the working directory.
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw IOException("Unable to create directory for keystore file: $keystoreFilePath")
        }
        // Any existing file is overwritten; use closes the stream even if store throws.
        FileOutputStream(keystoreFile).use { keyStore.store(it, keystorePass) }
    }
}
