/*
 * Assembles telemetry settings by resolving the child prefix for the telemetry key once, then
 * handing it to the logging, monitoring and tracing factories in that order.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Telemetry private constructor(
    val logging: Logging,
    val monitoring: Monitoring,
    val tracing: Tracing

) {
    companion object {
        private const val KLASS_KEY = "telemetry"

        /**
         * A null resolved prefix throws at the non-null assertion before any nested factory runs.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Telemetry =
                Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY).let { refinedPrefix ->
                    Telemetry(
                            Logging.create(configuration, refinedPrefix!!),
                            Monitoring.create(configuration, refinedPrefix),
                            Tracing.create(configuration, refinedPrefix)
                    )
                }
    }
}
