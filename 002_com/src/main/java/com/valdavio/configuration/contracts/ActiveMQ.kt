/*
 * Builds ActiveMQ settings from a hierarchical configuration: create resolves a child prefix for
 * the activemq node through Utils, then reads two integers beneath it.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class ActiveMQ(
    val initialClientTimeoutInSeconds: Int,
    val brokerPort: Int
) {
    companion object {
        private const val KLASS_KEY = "activemq"
        private const val INITIAL_CLIENT_TIMEOUT_IN_SECONDS = "initial_client_timeout_in_seconds"
        private const val QUEUE_BROKER_PORT_KEY = "queue_broker_port"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): ActiveMQ {
            val validatedPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY, isOptional = true)
            // Both getInt calls have no default, so a missing or non-numeric timeout or port
            // throws instead of yielding zero.
            return ActiveMQ(
                configuration.getInt("$validatedPrefix.$INITIAL_CLIENT_TIMEOUT_IN_SECONDS"),
                configuration.getInt("$validatedPrefix.$QUEUE_BROKER_PORT_KEY")
            )
        }
    }
}
