package com.valdavio.configuration.common

/**
 * Provides mapping options between drivers config section and the command line.
 */
object DriversOptions {
    /**
     * This single option is used by the LOOKER and QUERYMANAGER roles.
     */
    val configurationMap = mapOf(
        "drivers.use_custom_jdbc_config" to "use_custom_jdbc_config"
    )
}
