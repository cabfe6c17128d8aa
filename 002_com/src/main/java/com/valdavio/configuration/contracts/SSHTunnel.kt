/*
 * Builds an SSHTunnel that holds one sidecar URL, read from the ssh_tunnel section under the given
 * prefix after the prefix is checked through Utils.validatedChildPrefix.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class SSHTunnel private constructor(
    val sidecarURL: String,
) {
    companion object {
        private const val KLASS_KEY = "ssh_tunnel"
        private const val SIDECAR_URL_KEY = "sidecar_url"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): SSHTunnel {
            // Unlike Rendering, isOptional is left at its default here, and the result is used
            // without a null check.
            val modifiedPrefix = Utils.validatedChildPrefix(
                configuration = configuration,
                parentPrefix = prefix,
                klassPrefix = KLASS_KEY,
            )

            return SSHTunnel(
                sidecarURL = configuration.getString("$modifiedPrefix.$SIDECAR_URL_KEY"),
            )
        }
    }
}
