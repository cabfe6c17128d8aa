/*
 * Prometheus config that answers only the "duration" key, with "30 seconds"; any other key gets
 * null.
 */
package com.valdavio.monitoring

import io.micrometer.prometheus.PrometheusConfig

class LookerPrometheusConfig : PrometheusConfig {
    override fun get(key: String): String? {
        return when (key) {
            "duration" -> "30 seconds"
            else -> null
        }
    }
}
