package com.valdavio.keystore

import com.valdavio.configuration.SystemEnvironment
import com.valdavio.configuration.interfaces.EnvironmentInterface
import java.io.File
import kotlin.io.readText

/**
 * Utility class to fetch the needed keystore settings from the environment
 *
 * The environment keys are as follows, using the standard or legacy environment variable pairs
 * for your configuration:
 *
 * AWS_CMK=<arn of the Customer Master Key to be used in AWS KMS>
 *
 *      ** OR **
 *
 * MASTER_KEY_ENV=<Base 64 encoded master key>
 *      ** OR **
 * MASTER_KEY_FILE=<Path to text file where a Base64 encoded key is stored>
 *
 *
 * The <service>_EKEK is named the same way for either a local KEK or AWS KMS.
 * e.g.
 * LOOKER_LOOKML_VALIDATOR_EKEK=Base64 encoded service encrypted key
 *
 * If a key suffix is given, it is appended to every key as "_<suffix>".
 */
class KeyStoreConfiguration(private val env: EnvironmentInterface = SystemEnvironment(),
                            private val keySuffix: String? = null)
{
    val awsCmk: String?
        get() {
            // The standard name wins. The legacy name is read only when the standard one is unset.
            return this[AWS_CMK_ENV] ?: this[AWS_CMK_ENV_LEGACY]
        }

    val awsEc: String?
        get() = this[AWS_KMS_EC_ENV] ?: this[AWS_KMS_EC_ENV_LEGACY]

    val localMasterKey: String?
        get() {
            // A key given directly in the environment takes precedence, so the key file is read
            // only when neither key variable is set.
            val localKeyEnv: String? = this[MASTER_KEY_ENV] ?: this[MASTER_KEY_ENV_LEGACY]

            if (localKeyEnv != null)
            {
                return localKeyEnv
            }
            else
            {
                (this[MASTER_KEY_FILE_ENV] ?: this[MASTER_KEY_FILE_ENV_LEGACY])
                    ?.let { keyFileName ->
                        return  File(keyFileName).readText()
                    }
            }

            // Reached only when neither a key nor a key file name is set, so this getter never
            // returns null.
            throw KeyStoreConfigurationException(
                "The Master Key was not found in the environment.")
        }

    fun getServiceEkek(serviceName: String): String? {
        // The service name is upper-cased, e.g. "lookml_validator" gives
        // "LOOKER_LOOKML_VALIDATOR_EKEK".
        return this[String.format(EKEK_TEMPLATE, serviceName.uppercase())]
    }

    private operator fun get(key: String): String? {
        // An empty suffix acts like no suffix. Suffix "x" turns "LOOKER_MASTER_KEY" into
        // "LOOKER_MASTER_KEY_x".
        val suffix = keySuffix?.let { if (keySuffix.isEmpty()) "" else "_${keySuffix}" } ?: ""
        return env[key + suffix]
    }


    companion object
    {
        const val AWS_CMK_ENV = "LOOKER_AWS_CMK"
        const val AWS_KMS_EC_ENV = "LOOKER_AWS_KMS_EC"
        const val MASTER_KEY_ENV = "LOOKER_MASTER_KEY"
        const val MASTER_KEY_FILE_ENV = "LOOKER_MASTER_KEY_FILE"

        const val AWS_CMK_ENV_LEGACY = "LKR_AWS_CMK"
        const val AWS_KMS_EC_ENV_LEGACY = "LKR_AWS_KMS_EC"
        const val MASTER_KEY_ENV_LEGACY = "LKR_MASTER_KEY_ENV"
        const val MASTER_KEY_FILE_ENV_LEGACY = "LKR_MASTER_KEY_FILE"

        const val EKEK_TEMPLATE = "LOOKER_%s_EKEK"
    }
}
