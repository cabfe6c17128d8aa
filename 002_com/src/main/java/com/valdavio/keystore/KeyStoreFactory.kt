package com.valdavio.keystore

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.keystore.awskms.KeyStore256
import com.valdavio.keystore.localkek.KeyStore
import java.util.Arrays
import java.util.Base64

private const val ACTIVE_KEK_NAME = "active"
/**
 * Built once from the process environment, with no key suffix.
 */
val keyStoreFactory = KeyStoreFactory(KeyStoreConfiguration())

/**
 * Factory to support creation and protection of keystores from a given environment
 *
 * There are two types of keystores which can be configured: KeyStores which leverage Amazon Web
 * Service's KMS service to generate, store and manage Customer Master Keys (CMK's); or simple local
 * keys which use a master key on the server.
 *
 * If we wish to utilize Amazon's KMS service, we must supply the environment variable
 *      Key: "LOOKER_AWS_CMK" with Value: the arn of the CMK;
 * an encryption context may optionally be given in "LOOKER_AWS_KMS_EC".
 */
class KeyStoreFactory(private val config: KeyStoreConfiguration)
{

    private fun createLocalKeyStore(): KeyStoreAPI
    {
        val localKey = this.config.localMasterKey ?: throw KeyStoreConfigurationException("No local master key specified")
        // A key that survives a Base64 round trip is used decoded, anything else as raw bytes
        val localKeyBytes =
            if (Arrays.equals(
                    try { Base64.getEncoder().encode(Base64.getMimeDecoder().decode(localKey)) } catch (e: IllegalArgumentException) { null },
                    localKey.trim().toByteArray()))
            {
                // The check passed only if the trimmed text equals encoder output, which has no
                // line breaks, so the strict decoder accepts it.
                Base64.getDecoder().decode(localKey.trim())
            }
            else
            {
                // Trimmed so that a trailing newline from a key file does not become part of the
                // key.
                localKey.trim().toByteArray()
            }

        return KeyStore(EncryptionAlgorithmID.AES_GCM_256, localKeyBytes)
    }


    /**
     * Function to create an AWS KMS backed keystore
     *
     */
    private fun createAwsKeyStore(): KeyStoreAPI
    {
        val cmk = this.config.awsCmk ?: throw KeyStoreFactoryException(
            "Unexpected condition - called createAwsKeyStore but no AWS CMK present")
        val encryptionContext = this.config.awsEc ?: ""

        return KeyStore256(cmk, encryptionContext)
    }


    private fun createBackingKeyStore(): KeyStoreAPI
    {
        return when
        {
            // A configured CMK always takes precedence; the local master key is consulted only
            // when no CMK is set.
            this.config.awsCmk != null -> this.createAwsKeyStore()
            else -> this.createLocalKeyStore()
        }
    }


    fun create(serviceName: String): KeyStoreAPI
    {
        // Every call builds a new backing keystore from the current configuration.
        val kekHandle = KeysetHandle(this.createBackingKeyStore())

        val encodedEkek = config.getServiceEkek(serviceName)
            ?: throw KeyStoreFactoryException("The EKEK for \"$serviceName\" was not found")

        try
        {
            kekHandle.addKek(ACTIVE_KEK_NAME.toByteArray(), Base64.getDecoder().decode(encodedEkek), true)
        }
        catch (e: Exception)
        {
            // Decoding and addKek failures both end here with only the inner message; the cause is
            // not attached.
            throw KeyStoreFactoryException("Unable to decode EKEK, inner Exception: ${e.message}")
        }


        return DataKeyStoreWithKek(EncryptionAlgorithmID.AES_GCM_256, kekHandle)
    }

    fun generateEkekString(): String
    {
        // Returns just the encrypted form, Base64 encoded, which is the format create decodes from
        // <service>_EKEK.
        return this.createBackingKeyStore().createSecretKey().use { Base64.getEncoder().encodeToString(it.encryptedKey) }
    }
}
