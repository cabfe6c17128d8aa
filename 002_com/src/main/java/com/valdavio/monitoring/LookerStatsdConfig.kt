package com.valdavio.monitoring

import io.micrometer.statsd.StatsdConfig

class LookerStatsdConfig(private val host: String, private val port: Integer) : StatsdConfig {

    /**
     * Values go back as strings because Micrometer parses config from text. For example, port 8125
     * becomes "8125". Micrometer asks for each key under the "statsd." prefix; other keys return null
     * and take Micrometer defaults.
     */
    override fun get(key: String): String? {
        return when (key) {
            "statsd.host" -> host
            "statsd.port" -> port.toString()
            "statsd.flavor" -> "DATADOG"
            else -> null
        }
    }
}
