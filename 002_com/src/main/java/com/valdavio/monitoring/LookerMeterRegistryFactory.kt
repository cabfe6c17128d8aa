/*
 * Builds Micrometer registries: a Prometheus registry from LookerPrometheusConfig, and a StatsD
 * registry from LookerStatsdConfig with the given host and port on the system clock.
 */
package com.valdavio.monitoring

import io.micrometer.core.instrument.Clock
import io.micrometer.prometheus.PrometheusMeterRegistry
import io.micrometer.statsd.StatsdMeterRegistry

object LookerMeterRegistryFactory {

    @JvmStatic
    fun createPrometheusMeterRegistry(): PrometheusMeterRegistry {
        return PrometheusMeterRegistry(LookerPrometheusConfig())
    }

    @JvmStatic
    fun createStatsdMeterRegistry(host: String, port: Integer): StatsdMeterRegistry {
        return StatsdMeterRegistry(LookerStatsdConfig(host = host, port = port), Clock.SYSTEM)
    }
}
