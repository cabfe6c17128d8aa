package com.valdavio.configuration.common

/**
 * Provides mapping options between activemq config section and the command line.
 */
object ActiveMQOptions {
    /**
     * Config and option names differ here: initial_client_timeout_in_seconds becomes
     * queue_startup_timeout_in_seconds.
     */
    val configurationMap = mapOf(
        "activemq.initial_client_timeout_in_seconds" to "queue_startup_timeout_in_seconds",
        "activemq.queue_broker_port" to "queue_broker_port"
    )
}
