package com.valdavio.monitoring

import io.micrometer.statsd.StatsdConfig

class LookerStatsdConfig(private val host: String, private val port: Integer) : StatsdConfig {

    /**
     * Values go back as strings because Micrometer parses config from text. For example, port 8125
     * becomes "8125". Other keys return null and take Micrometer defaults.
     */
    override fun get(key: String): String? {
        return when (key) {
            "host" -> host
            "port" -> port.toString()
            "flavor" -> "DATADOG"
            else -> null
        }
    }
}
