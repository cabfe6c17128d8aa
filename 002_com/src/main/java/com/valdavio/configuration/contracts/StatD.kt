/*
 * Reads a host IP string and an optional port from a hierarchical configuration under the child
 * prefix resolved for the statd key, through create only.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class StatD private constructor(
    val hostIP: String,
    val hostPort: Int?
) {
    companion object {
        private const val KLASS_KEY = "statd"
        // Generic keys
        private const val HOST_IP_KEY = "host_ip"
        private const val HOST_PORT_KEY = "host_port"

        /**
         * A missing host_port yields null through the null default passed to getInteger, so
         * hostPort is nullable, while host_ip is read with no default.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): StatD =
                Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY).let { refinedPrefix ->
                    StatD(
                            configuration.getString("$refinedPrefix.$HOST_IP_KEY"),
                            configuration.getInteger("$refinedPrefix.$HOST_PORT_KEY", null)
                    )
                }
    }
}
