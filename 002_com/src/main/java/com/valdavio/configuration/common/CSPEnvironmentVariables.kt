package com.valdavio.configuration.common

/**
 * Provides mapping options between csp config section and environment variables.
 */
object CSPEnvironmentVariables {
    /**
     * This is the same key as in CSPOptions, mapped to an upper-case environment variable name
     * instead.
     */
    val configurationMap = mapOf(
        "csp.reporting_header" to "CSP_REPORTING_HEADER"
    )
}
