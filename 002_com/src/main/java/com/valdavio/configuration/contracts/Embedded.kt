package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * A data class representing embedded configuration
 *
 * @property publicEmbedAuthParamFile the path of the file containing the parameters
 *   needed to authenticate public embeds.
 * @property forceEnablePendo boolean flag indicating whether Pendo should be enabled for users.
 */
data class Embedded private constructor(
    val publicEmbedAuthParamFile: String,
    val forceEnablePendo: Boolean,
) {

    companion object {

        private const val KLASS_KEY = "embedded"
        private const val PUBLIC_EMBED_AUTH_PARAM_FILE_KEY = "public_embed_auth_param_file"
        private const val FORCE_ENABLE_PENDO_KEY = "force_enable_pendo"

        /**
         * The factory method to create an embedded configuration. It will return null if
         * no validated "[klass]" prefix is found. Otherwise, it returns a filled in data class.
         * @param configuration the configuration holding the "embedded" contract
         * @param prefix the (optional) prefix to the embedded section
         * @return the filled out "embedded" configuration or null
         */
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ) : Embedded? {

            // isOptional = true is passed here, unlike Encryption and Experimental, so a
            // null or empty prefix makes create return null before any key is read.
            val embeddedPrefix =
                Utils.validatedChildPrefix(
                    configuration,
                    prefix,
                    KLASS_KEY,
                    isOptional = true
                )

            return if (embeddedPrefix.isNullOrEmpty()) {
                null
            }
            else {
                // Keys are read only inside this branch, so an absent section never reaches
                // getBoolean, which throws when its key is missing. For a prefix of "embedded" the
                // flag is read from "embedded.force_enable_pendo".
                val publicEmbedAuthParamFile =
                    configuration.getString("$embeddedPrefix.$PUBLIC_EMBED_AUTH_PARAM_FILE_KEY")
                val forceEnablePendo =
                    configuration.getBoolean("$embeddedPrefix.$FORCE_ENABLE_PENDO_KEY")

                Embedded(publicEmbedAuthParamFile, forceEnablePendo)
            }
        }
    }

}
