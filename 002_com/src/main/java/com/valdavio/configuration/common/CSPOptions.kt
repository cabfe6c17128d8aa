package com.valdavio.configuration.common

/**
 * Provides mapping options between csp config section and the command line.
 */
object CSPOptions {
    /**
     * Values are option names, and the same key also appears in CSPEnvironmentVariables.
     */
    val configurationMap = mapOf(
        "csp.reporting_header" to "csp_reporting_header"
    )
}
